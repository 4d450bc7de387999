/*
 * Pairs a datasetId with a dimensionId as a read-only value that compares and hashes by both
 * fields.
 */
package app.trial3

class OptionalDimensions constructor(
    public val datasetId: Int,
    public val dimensionId: String
) {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OptionalDimensions) return false
    if (datasetId != other.datasetId) return false
    if (dimensionId != other.dimensionId) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = datasetId
    // Example: datasetId=1 and dimensionId="a" give 31*1 + 97 = 128.
    result = 31 * result + dimensionId.hashCode()
    return result
  }

  /**
   * The label reads GetOptionalDimensions.
   */
  public override fun toString(): String = "GetOptionalDimensions(datasetId=${this.datasetId}, dimensionId=${this.dimensionId})"
}
