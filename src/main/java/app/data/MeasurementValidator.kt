/*
 * Checks an entered measurement value against the limits of its measurement definition and returns
 * a ValidationResult holding an error message, or null, plus the value. create dispatches by value
 * type. Dates are compared with date bounds. Decimals and integers are compared with numeric
 * bounds converted from the measurement's own unit into the chosen unit. Decimal input is also
 * checked for digit count and for allowed decimal places, which decimalPlacesFor derives through
 * unit conversion and caches. Blank input yields both fields null, and unparsable text yields the
 * invalid-number message.
 */
package app.data

import app.conversion.UnitConverter
import app.core.Formatter
import app.core.MessageKey
import app.core.MessageResolver
import app.models.FactMeasurementValue
import app.models.BrameTorModel
import app.models.UnitModel
import kotlinx.datetime.LocalDate
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.pow

internal class MeasurementValidator(
    private val stringProvider: MessageResolver,
    private val dateFormatter: Formatter,
    private val converter: UnitConverter,
    private val maxDigits: Int,
    private val maxDecimalPlaces: Int,
    ) : ResultFactory {
    /**
     * Keyed by measurement id and target unit only; the override and source unit are not part of
     * the key, so the first result for a pair is reused afterwards.
     */
    private val decimalPlacesCache = mutableMapOf<Pair<Int, UnitModel?>, Int>()


    override fun create(
        value: FactMeasurementValue?,
        measurement: BrameTorModel,
        unit: UnitModel?,
        idToUnitMapping: Map<Int, UnitModel>,
    ): ValidationResult {
        // A null value gives neither an error nor a value.
        if (value == null) return ValidationResult(null, null)

        // An unknown or missing unitId gives null, which leaves the bounds below unconverted.
        val measuredUnit = measurement.unitId?.let{ idToUnitMapping[it.toInt()] }

        // Any other value type passes through with no error.
        return when (value) {
            is FactMeasurementValue.DateValueModel -> checkRange(
                value,
                measurement.dateMinValue,
                measurement.dateMaxValue
            )

            is FactMeasurementValue.DecimalValueModel -> validateDecimalValue(
                value,
                measurement.id,
                measurement.precisionDigits,
                measurement.precisionDecimals,
                measurement.numberMinValue.toMeasure(measuredUnit, unit),
                measurement.numberMaxValue.toMeasure(measuredUnit, unit),
                measuredUnit,
                unit
            )

            is FactMeasurementValue.IntegerValueModel -> validateTextValue(
                value,
                measurement.precisionDigits,
                measurement.numberMinValue.toMeasure(measuredUnit, unit),
                measurement.numberMaxValue.toMeasure(measuredUnit, unit)
            )

            else -> ValidationResult(null, value)
        }
    }

    /**
     * If either unit is missing, the bound is used as stored, so a max of 2.5 stays 2.5; otherwise
     * it is converted into the target unit.
     */
    private fun Double?.toMeasure(sourceUnit: UnitModel?, targetUnit: UnitModel?): BigDecimal? =
        this?.let {
            if (sourceUnit == null || targetUnit == null) {
                BigDecimal.valueOf(it)
            } else BigDecimal.valueOf(
                converter.convertUnit(
                    it,
                    sourceUnit,
                    targetUnit
                )
            )
        }

    private fun decimalPlacesFor(
        i: Int,
        integer: Int?,
        sourceUnit: UnitModel?,
        targetUnit: UnitModel?
    ): Int {
        decimalPlacesCache[i to targetUnit]?.let { return it }

        // With no override the step starts at maxDecimalPlaces decimals; without a target unit
        // this count is cached and returned unchanged.
        var intValue = integer ?: maxDecimalPlaces
        // The step is converted from the measurement unit, or from the target unit to itself when
        // the source is null.
        if (targetUnit != null) {
            // Convert the smallest allowed step into the target unit to get its decimal places
            val convertedStep = converter.convertUnit(
                10.0.pow(-intValue),
                sourceUnit ?: targetUnit,
                targetUnit
            )

            // Example: 2 places give step 0.01; if conversion yields 0.0001, ceil(-log10) is 4,
            // capped at maxDecimalPlaces. A converted step of 10 gives -1, which
            // validateDecimalValue treats as whole numbers only.
            intValue = maxDecimalPlaces.coerceAtMost(ceil(-log10(convertedStep)).toInt())
        }

        decimalPlacesCache[i to targetUnit] = intValue


        return intValue
    }

    private fun invalidNumber(value: FactMeasurementValue) = ValidationResult(
        stringProvider.getString(MessageKey.INVALID_NUMBER),
        value
    )

    private fun checkRange(
        value: FactMeasurementValue.DateValueModel,
        minDate: LocalDate?,
        maxDate: LocalDate?
    ): ValidationResult {
        return if (minDate != null && value.date < minDate)
            ValidationResult(
                stringProvider.resolve(
                    MessageKey.VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO,
                    listOf(dateFormatter.format(minDate))
                ),
                value
            )
        else if (maxDate != null && value.date > maxDate)
            ValidationResult(
                stringProvider.resolve(
                    MessageKey.VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO,
                    listOf(dateFormatter.format(maxDate))
                ),
                value
            )
        else ValidationResult(null, value)
    }

    private fun validateDecimalValue(
        decimalValue: FactMeasurementValue.DecimalValueModel,
        id: Int,
        digitsOverride: Int?,
        decimalsOverride: Int?,
        min: BigDecimal?,
        max: BigDecimal?,
        sourceUnit: UnitModel?,
        targetUnit: UnitModel?,
    ): ValidationResult {
        var error: String? = null
        // Commas are accepted as decimal separators, so "1,5" is checked as "1.5".
        val inputString = decimalValue.value.replace(",", ".")
        if (inputString.isBlank()) return ValidationResult(null, null)
        val digits = digitsOverride ?: maxDigits


        // Only dots are removed, so "-12.34" counts 5 characters against the limit.
        val digitCount = inputString.replace(".", "").length
        if (digitCount > digits) return invalidNumber(decimalValue)

        val decimalsPosition = inputString.indexOf(".")
        // Counts the characters after the dot, so "3.250" gives 3. It is used only when the
        // allowed decimal places come out negative.
        val decimals = if (decimalsPosition == -1) 0 else inputString.length - decimalsPosition - 1

        // Text BigDecimal cannot parse, such as "1.2.3", ends as the invalid-number result.
        val parsedValue = runCatching { BigDecimal(inputString) }
        return if (parsedValue.isSuccess) {
            parsedValue.getOrThrow().let { measure ->
                if (min != null && measure < min) {
                    error = stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO,
                        listOf(min.toPlainString())
                    )
                }
                if (max != null && measure > max) {
                    error = stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO,
                        listOf(max.toPlainString())
                    )
                }
                decimalPlacesFor(id, decimalsOverride, sourceUnit, targetUnit).let {
                    if (it >= 0) {
                        // Truncating changes the value only when extra non-zero decimals exist:
                        // with 2 places, 1.230 passes and 1.235 fails, since compareTo ignores
                        // scale.
                        if (measure.compareTo(measure.setScale(it, RoundingMode.DOWN)) != 0) {
                            error =
                                stringProvider.resolve(
                                    MessageKey.DECIMAL_PLACE_ERROR, listOf(it.toString())
                                )
                        }
                    } else if (decimals > 0) {
                        error =
                            stringProvider.getString(MessageKey.MUST_BE_INTEGER)
                    }
                }

                ValidationResult(error, decimalValue)
            }
        } else invalidNumber(decimalValue)
    }


    private fun validateTextValue(
        value: FactMeasurementValue.IntegerValueModel,
        digitsOverride: Int?,
        min: BigDecimal?,
        max: BigDecimal?
    ): ValidationResult {
        if (value.value.isBlank()) return ValidationResult(null, null)
        val digits = digitsOverride ?: maxDigits
        // Length is of the raw text, so a sign counts toward the digit limit.
        if (value.value.length > digits) return invalidNumber(value)
        // BigInteger rejects decimal points, so "1.0" gives the invalid-number result.
        val parsedResult =
            runCatching { BigInteger(value.value).toBigDecimal() }

        return if (parsedResult.isSuccess) {
            val measure = parsedResult.getOrThrow()
            // Unlike the decimal path, the first failing bound is returned at once.
            if (min != null && measure < min)
                ValidationResult(
                    stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO,
                        listOf(min.toPlainString())
                    ),
                    value
                )
            else if (max != null && measure > max) {
                ValidationResult(
                    stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO,
                        listOf(max.toPlainString())
                    ),
                    value
                )
            } else {
                ValidationResult(null, value)
            }
        } else invalidNumber(value)
    }

}
