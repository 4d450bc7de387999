package app.data

import app.conversion.UnitConverter
import app.core.Formatter
import app.core.MessageKey
import app.core.MessageResolver
import app.models.FactMeasurementValue
import app.models.BrameTorModel
import app.models.UnitModel
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.pow

class MeasurementValidator(
    private val stringProvider: MessageResolver,
    private val dateFormatter: Formatter,
    private val converter: UnitConverter,
    private val maxDigits: Int,
    private val maxDecimalPlaces: Int,
    ) : ResultFactory {
    private val decimalPlacesCache = mutableMapOf<Pair<Int, UnitModel?>, Int>()


    override fun create(
        value: FactMeasurementValue?,
        measurement: BrameTorModel,
        unit: UnitModel?,
        idToUnitMapping: Map<Int, UnitModel>,
    ): ValidationResult {
        // Null input means nothing to validate, so there is no error and no value.
        if (value == null) return ValidationResult(null, null)

        // An unknown unitId leaves measuredUnit null, so the bounds are used without conversion.
        val measuredUnit = measurement.unitId?.let{ idToUnitMapping[it.toInt()] }

        // Value types other than date, decimal and integer pass without checks.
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
     * Bounds are converted from the measurement's unit into the entry unit. If either unit is
     * missing, the stored number is used unchanged.
     */
    private fun Double?.toMeasure(sourceUnit: UnitModel?, targetUnit: UnitModel?): W8.a_2? =
        this?.let {
            if (sourceUnit == null || targetUnit == null) {
                W8.a_2.a_3.o(W8.a_2.w, it, null, 2, null)
            } else W8.a_2.a_3.o(
                W8.a_2.w,
                converter.convertUnit(
                    it,
                    sourceUnit,
                    targetUnit
                ),
                null,
                2,
                null
            )
        }

    private fun decimalPlacesFor(
        i: Int,
        integer: Int?,
        sourceUnit: UnitModel?,
        targetUnit: UnitModel?
    ): Int {
        // The cache key is the measurement id and the target unit only, so the first result for
        // that pair is reused on later calls.
        decimalPlacesCache[i to targetUnit]?.let { return it }

        // Without a target unit, the override or maxDecimalPlaces is used as is.
        var intValue = integer ?: maxDecimalPlaces
        if (targetUnit != null) {
            // Convert the smallest allowed step into the target unit to get its decimal places
            val a1 = converter.convertUnit(
                10.0.pow(-intValue),
                sourceUnit ?: targetUnit,
                targetUnit
            )

            // Worked example: a step of 0.01 that converts to 10.0 gives ceil(-1) = -1, which
            // validateDecimalValue treats as integers only. A step that converts to 0.001 gives 3,
            // capped at maxDecimalPlaces.
            intValue = maxDecimalPlaces.coerceAtMost(ceil(-log10(a1)).toInt())
        }

        decimalPlacesCache[i to targetUnit] = intValue


        return intValue
    }

    private fun invalidNumber(value: FactMeasurementValue) = ValidationResult(
        stringProvider.resolve(MessageKey.INVALID_NUMBER),
        value
    )

    private fun checkRange(
        value: FactMeasurementValue.DateValueModel,
        minDate: Pg.j_2?,
        maxDate: Pg.j_2?
    ): ValidationResult {
        // Both bounds are inclusive, so a date equal to a bound passes.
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
        min: W8.a_2?,
        max: W8.a_2?,
        sourceUnit: UnitModel?,
        targetUnit: UnitModel?,
    ): ValidationResult {
        var error: String? = null
        // A comma is accepted as the decimal separator. Blank input yields no error and no value.
        val inputString = decimalValue.rawValue.replace(",", ".")
        if (inputString.isBlank()) return ValidationResult(null, null)
        val digits = digitsOverride ?: maxDigits


        // Every character except the point counts, so "12.345" counts 5 and a minus sign counts
        // too.
        val digitCount = inputString.replace(".", "").length
        if (digitCount > digits) return invalidNumber(decimalValue)

        val decimalsPosition = inputString.indexOf(".")
        // "12.345" gives 3 and "12" gives 0. This is only used when the allowed decimal places are
        // negative.
        val decimals = if (decimalsPosition == -1) 0 else inputString.length - decimalsPosition - 1

        val parsedValue = runCatching { W8.a_2.w.y(inputString) }
        return if (parsedValue.isSuccess) {
            parsedValue.getOrThrow().let { measure ->
                if (min != null && measure < min) {
                    error = stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO,
                        listOf(min.H(false))
                    )
                }
                if (max != null && measure > max) {
                    error = stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO,
                        listOf(max.H(false))
                    )
                }
                decimalPlacesFor(id, decimalsOverride, sourceUnit, targetUnit).let {
                    if (it >= 0) {
                        if (measure.compareTo(measure.Z(it)) != 0) {
                            error =
                                stringProvider.resolve(
                                    MessageKey.DECIMAL_PLACE_ERROR, listOf(it)
                                )
                        }
                    } else if (decimals > 0) {
                        error =
                            stringProvider.resolve(MessageKey.MUST_BE_INTEGER)
                    }
                }

                ValidationResult(error, decimalValue)
            }
        } else invalidNumber(decimalValue)
    }


    private fun validateTextValue(
        value: FactMeasurementValue.IntegerValueModel,
        digitsOverride: Int?,
        min: W8.a_2?,
        max: W8.a_2?
    ): ValidationResult {
        if (value.rawValue.isBlank()) return ValidationResult(null, null)
        val digits = digitsOverride ?: maxDigits
        // The raw length counts every character, including any sign.
        if (value.rawValue.length > digits) return invalidNumber(value)
        val parsedResult =
            runCatching { V8.a_2.a_3.a_4.a(X8.d_2.d, value.rawValue, 0, 2, null) as X8.d_2 }

        return if (parsedResult.isSuccess) {
            val measure = parsedResult.getOrThrow()
            // Unlike the decimal path, the first range failure is returned at once, with min
            // checked before max.
            if (min != null && measure < min)
                ValidationResult(
                    stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_GREATER_THAN_OR_EQUAL_TO,
                        listOf(min.H(false))
                    ),
                    value
                )
            else if (max != null && measure > max) {
                ValidationResult(
                    stringProvider.resolve(
                        MessageKey.VALUE_MUST_BE_LESS_THAN_OR_EQUAL_TO,
                        listOf(max.H(false))
                    ),
                    value
                )
            } else {
                ValidationResult(null, value)
            }
        } else invalidNumber(value)
    }

}
