/*
 * Holds one field's definition as a fixed set of values: its name and code, numeric and date
 * limits, precision, flags and linked ids. Equality, hashing and the text form are written by hand
 * over all thirty constructor properties, in the same order in each. Two instances with the same
 * values therefore behave as the same key in hash-based collections. Any property added to the
 * constructor also has to be added to equals, hashCode and toString, or instances that differ only
 * in that property will compare as equal.
 */
package app.fields

import kotlinx.datetime.LocalDate
import app.models.MeasurementType2

/**
 * This is not a data class, so it has no copy or componentN functions. Every property is a val,
 * which keeps the hash stable while an instance sits in a hash-based collection.
 */
class FieldWithLimits(
    val fieldId: Int,
    val name: String,
    val code: String,
    val order: Int,
    val internalOrder: Int,
    val type: MeasurementType2,
    val isRequired: Boolean,
    val numberMinValue: Double?,
    val numberMaxValue: Double?,
    val dateMinValue: LocalDate?,
    val dateMaxValue: LocalDate?,
    val precisionDigits: Int?,
    val precisionDecimals: Int?,
    val helpText: String?,
    val shouldBeUsedForPlantingDate: Boolean,
    val isLocationPrecisionCheckDisabled: Boolean,
    val shouldAutoFill: Boolean,
    val shouldAllowCreatingDimension: Boolean,
    val isDerived: Boolean,
    val shouldBeCalculated: Boolean,
    val datasetId: Int,
    val measurementTypeId: Int?,
    val unitId: Int?,
    val dimensionMetaId: Int?,
    val datasetDimensionMetaId: Int?,
    val orderIndex: Int?,
    val brameTorId: Int?,
    val dimensionId: String?,
    val secondaryBrameTorId: Int?,
    val secondaryDimensionId: String?
) {
    /**
     * Returns true only when all thirty properties match, and stops at the first property that
     * differs.
     */
    override fun equals(other: Any?): Boolean {
        // The same reference skips every property comparison.
        if (this === other) return true
        // Kotlin classes are final by default, so this accepts only FieldWithLimits itself. After
        // this check, other is smart-cast and its properties can be read directly.
        if (other !is FieldWithLimits) return false

        if (fieldId != other.fieldId) return false
        if (name != other.name) return false
        if (code != other.code) return false
        if (order != other.order) return false
        if (internalOrder != other.internalOrder) return false
        if (type != other.type) return false
        if (isRequired != other.isRequired) return false
        // Nullable properties count as equal when both sides are null. A null on one side and a
        // value on the other counts as a difference.
        if (numberMinValue != other.numberMinValue) return false
        if (numberMaxValue != other.numberMaxValue) return false
        // Dates compare by calendar value, not by reference.
        if (dateMinValue != other.dateMinValue) return false
        if (dateMaxValue != other.dateMaxValue) return false
        if (precisionDigits != other.precisionDigits) return false
        if (precisionDecimals != other.precisionDecimals) return false
        if (helpText != other.helpText) return false
        if (shouldBeUsedForPlantingDate != other.shouldBeUsedForPlantingDate) return false
        if (isLocationPrecisionCheckDisabled != other.isLocationPrecisionCheckDisabled) return false
        if (shouldAutoFill != other.shouldAutoFill) return false
        if (shouldAllowCreatingDimension != other.shouldAllowCreatingDimension) return false
        if (isDerived != other.isDerived) return false
        if (shouldBeCalculated != other.shouldBeCalculated) return false
        if (datasetId != other.datasetId) return false
        if (measurementTypeId != other.measurementTypeId) return false
        if (unitId != other.unitId) return false
        if (dimensionMetaId != other.dimensionMetaId) return false
        if (datasetDimensionMetaId != other.datasetDimensionMetaId) return false
        if (orderIndex != other.orderIndex) return false
        if (brameTorId != other.brameTorId) return false
        if (dimensionId != other.dimensionId) return false
        if (secondaryBrameTorId != other.secondaryBrameTorId) return false
        if (secondaryDimensionId != other.secondaryDimensionId) return false

        return true
    }

    /**
     * Folds the same thirty properties as equals, in the same order, using the multiply-by-31
     * scheme, so instances that are equal under equals get the same hash.
     */
    override fun hashCode(): Int {
        // Int properties enter as their own value, because an Int's hash is the number itself. For
        // example, fieldId 5 followed by a name hash h gives 155 + h. Overflow wraps around
        // silently, which is harmless for a hash.
        var result = fieldId
        result = 31 * result + name.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + order
        result = 31 * result + internalOrder
        result = 31 * result + type.hashCode()
        result = 31 * result + isRequired.hashCode()
        // A null property contributes 0.
        result = 31 * result + (numberMinValue?.hashCode() ?: 0)
        result = 31 * result + (numberMaxValue?.hashCode() ?: 0)
        result = 31 * result + (dateMinValue?.hashCode() ?: 0)
        result = 31 * result + (dateMaxValue?.hashCode() ?: 0)
        result = 31 * result + (precisionDigits?.hashCode() ?: 0)
        result = 31 * result + (precisionDecimals?.hashCode() ?: 0)
        result = 31 * result + (helpText?.hashCode() ?: 0)
        // On the JVM a Boolean contributes 1231 for true and 1237 for false, so flipping a flag
        // changes the result.
        result = 31 * result + shouldBeUsedForPlantingDate.hashCode()
        result = 31 * result + isLocationPrecisionCheckDisabled.hashCode()
        result = 31 * result + shouldAutoFill.hashCode()
        result = 31 * result + shouldAllowCreatingDimension.hashCode()
        result = 31 * result + isDerived.hashCode()
        result = 31 * result + shouldBeCalculated.hashCode()
        result = 31 * result + datasetId
        result = 31 * result + (measurementTypeId?.hashCode() ?: 0)
        result = 31 * result + (unitId?.hashCode() ?: 0)
        result = 31 * result + (dimensionMetaId?.hashCode() ?: 0)
        result = 31 * result + (datasetDimensionMetaId?.hashCode() ?: 0)
        result = 31 * result + (orderIndex?.hashCode() ?: 0)
        result = 31 * result + (brameTorId?.hashCode() ?: 0)
        result = 31 * result + (dimensionId?.hashCode() ?: 0)
        result = 31 * result + (secondaryBrameTorId?.hashCode() ?: 0)
        result = 31 * result + (secondaryDimensionId?.hashCode() ?: 0)
        return result
    }

    /**
     * The printed labels do not all match property names: order_ is orderIndex, brameTorId_
     * is secondaryBrameTorId and dimensionId_ is secondaryDimensionId.
     */
    override fun toString(): String =
        "GetWithLimits(id=$fieldId, name=$name, code=$code, order=$order, internalOrder=$internalOrder" +
                ", type=$type, isRequired=$isRequired, numberMinValue=$numberMinValue, numberMaxValue=$numberMaxValue" +
                ", dateMinValue=$dateMinValue, dateMaxValue=$dateMaxValue, precisionDigits=$precisionDigits, precisionDecimals=$precisionDecimals" +
                ", helpText=$helpText, shouldBeUsedForPlantingDate=$shouldBeUsedForPlantingDate, isLocationPrecisionCheckDisabled=$isLocationPrecisionCheckDisabled" +
                ", shouldAutoFill=$shouldAutoFill, shouldAllowCreatingDimension=$shouldAllowCreatingDimension, isDerived=$isDerived" +
                ", shouldBeCalculated=$shouldBeCalculated, datasetId=$datasetId, measurementTypeId=$measurementTypeId, unitId=$unitId" +
                ", dimensionMetaId=$dimensionMetaId, datasetDimensionMetaId=$datasetDimensionMetaId, order_=$orderIndex, brameTorId=" +
                "$brameTorId, dimensionId=$dimensionId, brameTorId_=$secondaryBrameTorId, dimensionId_=$secondaryDimensionId)"
}
