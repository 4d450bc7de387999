/*
 * Holds the data for one dimension of a trial, used for filtering, and compares instances by all
 * nine constructor fields. Equality and hashing use the same fields in the same order, so
 * instances can serve as keys in hash sets and maps; toString prints every field.
 */
package app.trial3

/**
 * Dimension data of a trial, used for filtering.
 */
class TrialDimensionFilter (
  val dimensionMetaId: Int,
  val dimensionMetaName: String,
  private val shouldBeUsedForPlot: Boolean,
  val dimensionId: String,
  val dimensionName: String,
  val isOptional: Boolean,
  val datasetId: Int,
  val datasetOrder: Int,
  val datasetDimensionMetaOrder: Int
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TrialDimensionFilter) return false
    if (dimensionMetaId != other.dimensionMetaId) return false
    if (dimensionMetaName != other.dimensionMetaName) return false
    // The plot flag is private and cannot be read from outside, yet two filters that differ only
    // in it are still unequal.
    if (shouldBeUsedForPlot != other.shouldBeUsedForPlot) return false
    if (dimensionId != other.dimensionId) return false
    if (dimensionName != other.dimensionName) return false
    if (isOptional != other.isOptional) return false
    if (datasetId != other.datasetId) return false
    if (datasetOrder != other.datasetOrder) return false
    return datasetDimensionMetaOrder == other.datasetDimensionMetaOrder
  }

  override fun hashCode(): Int {
    // Int fields are added directly and the other fields through their hashCode, with the running
    // total multiplied by 31 at each step, in the same field order as equals.
    var result = dimensionMetaId
    result = 31 * result + dimensionMetaName.hashCode()
    result = 31 * result + shouldBeUsedForPlot.hashCode()
    result = 31 * result + dimensionId.hashCode()
    result = 31 * result + dimensionName.hashCode()
    result = 31 * result + isOptional.hashCode()
    result = 31 * result + datasetId
    result = 31 * result + datasetOrder
    result = 31 * result + datasetDimensionMetaOrder
    return result
  }

  override fun toString(): String {
    return "GetTrialDimensionsForFiltering(dimensionMetaId=$dimensionMetaId, dimensionMetaName=$dimensionMetaName, shouldBeUsedForPlot=$shouldBeUsedForPlot, dimensionId=$dimensionId, dimensionName=$dimensionName, isOptional=$isOptional, datasetId=$datasetId, datasetOrder=$datasetOrder, datasetDimensionMetaOrder=$datasetDimensionMetaOrder)"
  }
}
