/*
 * Holds one record of twenty-five read-only fields as a value with field-by-field equality, a hash
 * and a text form, plus a nested holder for the column adapters that turn its Int,
 * MeasurementType2 and LocalDate fields into stored Long and String values and back. equals and
 * hashCode read the same fields in declaration order, so adding, dropping or reordering a property
 * means changing the constructor, both methods and, if its stored type differs, the adapter holder
 * together.
 */
package app.trial3

import kotlinx.datetime.LocalDate
import app.models.MeasurementType2
import app.cash.sqldelight.ColumnAdapter

/**
 * Every property is a constructor val, so an instance cannot change once built; the min and max
 * bounds, the two precision fields, helpText and four of the id fields are nullable, and each can
 * be absent on its own.
 */
class BrameTor2 constructor(
    public val id: Int,
    public val name: String,
    public val code: String,
    public val order: Int,
    public val internalOrder: Int,
    public val type: MeasurementType2,
    public val isRequired: Boolean,
    public val numberMinValue: Double?,
    public val numberMaxValue: Double?,
    public val dateMinValue: LocalDate?,
    public val dateMaxValue: LocalDate?,
    public val precisionDigits: Int?,
    public val precisionDecimals: Int?,
    public val helpText: String?,
    public val shouldBeUsedForPlantingDate: Boolean,
    public val isLocationPrecisionCheckDisabled: Boolean,
    public val shouldAutoFill: Boolean,
    public val shouldAllowCreatingDimension: Boolean,
    public val isDerived: Boolean,
    public val shouldBeCalculated: Boolean,
    public val datasetId: Int,
    public val measurementTypeId: Int?,
    public val unitId: Int?,
    public val dimensionMetaId: Int?,
    public val datasetDimensionMetaId: Int?
) {
  /**
   * Walks the fields in declaration order and returns false at the first mismatch, so the cheap
   * Int id is checked first; nullable fields count as equal when both are null.
   */
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Smart-casts other so its fields can be read below; a null or any other type lands here and
    // yields false.
    if (other !is BrameTor2) return false
    if (id != other.id) return false
    if (name != other.name) return false
    if (code != other.code) return false
    if (order != other.order) return false
    if (internalOrder != other.internalOrder) return false
    if (type != other.type) return false
    if (isRequired != other.isRequired) return false
    if (numberMinValue != other.numberMinValue) return false
    if (numberMaxValue != other.numberMaxValue) return false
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
    return true
  }

  /**
   * Folds each field into a running Int by multiplying by 31 and adding the field's hash, and any
   * overflow wraps without error.
   */
  public override fun hashCode(): Int {
    // Int fields such as id, order and datasetId enter as their raw value rather than through
    // hashCode(). Example: id=1 and a name that hashes to 97 give 31*1 + 97 = 128 after the next
    // step.
    var result = id
    result = 31 * result + name.hashCode()
    result = 31 * result + code.hashCode()
    result = 31 * result + order
    result = 31 * result + internalOrder
    result = 31 * result + type.hashCode()
    result = 31 * result + isRequired.hashCode()
    // Nullable fields use Kotlin's Any?.hashCode(), which gives 0 for null, so an absent value
    // adds nothing but still shifts the earlier terms by 31.
    result = 31 * result + numberMinValue.hashCode()
    result = 31 * result + numberMaxValue.hashCode()
    result = 31 * result + dateMinValue.hashCode()
    result = 31 * result + dateMaxValue.hashCode()
    result = 31 * result + precisionDigits.hashCode()
    result = 31 * result + precisionDecimals.hashCode()
    result = 31 * result + helpText.hashCode()
    result = 31 * result + shouldBeUsedForPlantingDate.hashCode()
    result = 31 * result + isLocationPrecisionCheckDisabled.hashCode()
    result = 31 * result + shouldAutoFill.hashCode()
    result = 31 * result + shouldAllowCreatingDimension.hashCode()
    result = 31 * result + isDerived.hashCode()
    result = 31 * result + shouldBeCalculated.hashCode()
    result = 31 * result + datasetId
    result = 31 * result + measurementTypeId.hashCode()
    result = 31 * result + unitId.hashCode()
    result = 31 * result + dimensionMetaId.hashCode()
    result = 31 * result + datasetDimensionMetaId.hashCode()
    return result
  }

  /**
   * The label reads BrameTor, not the class name. Every field is printed in full, helpText
   * included.
   */
  public override fun toString(): String = "BrameTor(id=${this.id}, name=${this.name}, code=${this.code}, order=${this.order}, internalOrder=${this.internalOrder}, type=${this.type}, isRequired=${this.isRequired}, numberMinValue=${this.numberMinValue}, numberMaxValue=${this.numberMaxValue}, dateMinValue=${this.dateMinValue}, dateMaxValue=${this.dateMaxValue}, precisionDigits=${this.precisionDigits}, precisionDecimals=${this.precisionDecimals}, helpText=${this.helpText}, shouldBeUsedForPlantingDate=${this.shouldBeUsedForPlantingDate}, isLocationPrecisionCheckDisabled=${this.isLocationPrecisionCheckDisabled}, shouldAutoFill=${this.shouldAutoFill}, shouldAllowCreatingDimension=${this.shouldAllowCreatingDimension}, isDerived=${this.isDerived}, shouldBeCalculated=${this.shouldBeCalculated}, datasetId=${this.datasetId}, measurementTypeId=${this.measurementTypeId}, unitId=${this.unitId}, dimensionMetaId=${this.dimensionMetaId}, datasetDimensionMetaId=${this.datasetDimensionMetaId})"

  /**
   * Has one ColumnAdapter for each field whose stored form differs from its Kotlin type: all ten
   * Int fields map to Long, while type and both dates map to String. The String, Double and
   * Boolean fields have no entry.
   */
  class BrameTorAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
    public val orderAdapter: ColumnAdapter<Int, Long>,
    public val internalOrderAdapter: ColumnAdapter<Int, Long>,
    public val typeAdapter: ColumnAdapter<MeasurementType2, String>,
    public val dateMinValueAdapter: ColumnAdapter<LocalDate, String>,
    public val dateMaxValueAdapter: ColumnAdapter<LocalDate, String>,
    public val precisionDigitsAdapter: ColumnAdapter<Int, Long>,
    public val precisionDecimalsAdapter: ColumnAdapter<Int, Long>,
    public val datasetIdAdapter: ColumnAdapter<Int, Long>,
    public val measurementTypeIdAdapter: ColumnAdapter<Int, Long>,
    public val unitIdAdapter: ColumnAdapter<Int, Long>,
    public val dimensionMetaIdAdapter: ColumnAdapter<Int, Long>,
    public val datasetDimensionMetaIdAdapter: ColumnAdapter<Int, Long>
  )
}
