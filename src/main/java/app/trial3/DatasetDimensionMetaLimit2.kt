/*
 * Holds five read-only fields as a value with field-by-field equality, a 31-based hash over the
 * same fields in declaration order, and a text form, plus a nested holder for the two Int-to-Long
 * column adapters.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class DatasetDimensionMetaLimit2 constructor(
    public val id: Int,
    public val nameOverride: String?,
    public val isOptional: Boolean,
    public val datasetDimensionMetaId: Int,
    public val dimensionId: String
) {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DatasetDimensionMetaLimit2) return false
    if (id != other.id) return false
    if (nameOverride != other.nameOverride) return false
    if (isOptional != other.isOptional) return false
    if (datasetDimensionMetaId != other.datasetDimensionMetaId) return false
    if (dimensionId != other.dimensionId) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = id
    // A null nameOverride hashes to 0 through Any?.hashCode(). Example: id=2 with a null
    // nameOverride gives 31*2 + 0 = 62 at this step.
    result = 31 * result + nameOverride.hashCode()
    result = 31 * result + isOptional.hashCode()
    result = 31 * result + datasetDimensionMetaId
    result = 31 * result + dimensionId.hashCode()
    return result
  }

  /**
   * The label reads DatasetDimensionMetaLimit, without the trailing 2.
   */
  public override fun toString(): String = "DatasetDimensionMetaLimit(id=${this.id}, nameOverride=${this.nameOverride}, isOptional=${this.isOptional}, datasetDimensionMetaId=${this.datasetDimensionMetaId}, dimensionId=${this.dimensionId})"

  /**
   * Only id and datasetDimensionMetaId, the two Int fields, have adapters.
   */
  class DatasetDimensionMetaLimitAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
    public val datasetDimensionMetaIdAdapter: ColumnAdapter<Int, Long>
  )
}
