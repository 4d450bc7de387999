/*
 * Pairs a dataset id with a dimension id as a value: for example (3, "a") equals and hashes like
 * any other (3, "a").
 */
package app.trial3

public class ValidDimension(
  public val datasetId: Int,
  public val dimensionId: String,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ValidDimension) return false
    if (datasetId != other.datasetId) return false
    if (dimensionId != other.dimensionId) return false
    return true
  }

  override fun hashCode(): Int {
    var result = datasetId
    result = 31 * result + dimensionId.hashCode()
    return result
  }

  override fun toString(): String = "GetAllValidDimension(datasetId=$datasetId, dimensionId=$dimensionId)"
}
