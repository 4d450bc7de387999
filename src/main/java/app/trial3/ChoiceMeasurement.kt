/*
 * Holds one result row of a choice measurement: a BrameTor with its name and rating flag, one
 * choice with its id, name, value and optional file name, and three ordering fields. equals and
 * hashCode compare all ten fields, so two rows are equal only when every field matches.
 */
package app.trial3

public class ChoiceMeasurement(
  public val brameTorId: Int,
  public val brameTorName: String,
  public val isRating: Boolean,
  public val choiceId: String,
  public val choiceName: String,
  public val choiceValue: Double,
  public val choiceFileName: String?,
  public val datasetOrder: Int,
  public val brameTorOrder: Int,
  public val choiceOrder: Long,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ChoiceMeasurement) return false
    if (brameTorId != other.brameTorId) return false
    if (brameTorName != other.brameTorName) return false
    if (isRating != other.isRating) return false
    if (choiceId != other.choiceId) return false
    if (choiceName != other.choiceName) return false
    // Compares with compareTo instead of !=, so NaN equals NaN while 0.0 and -0.0 differ; this
    // matches Double.hashCode, which keeps equals and hashCode consistent.
    if (choiceValue.compareTo(other.choiceValue) != 0) return false
    if (choiceFileName != other.choiceFileName) return false
    if (datasetOrder != other.datasetOrder) return false
    if (brameTorOrder != other.brameTorOrder) return false
    if (choiceOrder != other.choiceOrder) return false
    return true
  }

  override fun hashCode(): Int {
    var result = brameTorId
    result = 31 * result + brameTorName.hashCode()
    result = 31 * result + isRating.hashCode()
    result = 31 * result + choiceId.hashCode()
    result = 31 * result + choiceName.hashCode()
    result = 31 * result + choiceValue.hashCode()
    result = 31 * result + (choiceFileName?.hashCode() ?: 0)
    result = 31 * result + datasetOrder
    result = 31 * result + brameTorOrder
    // choiceOrder is a Long, so it is folded in through hashCode, while the Int order fields are
    // added directly.
    result = 31 * result + choiceOrder.hashCode()
    return result
  }

  override fun toString(): String =
      "GetChoiceMeasurementsWithOptions(brameTorId=$brameTorId, brameTorName=$brameTorName, isRating=$isRating, choiceId=$choiceId, choiceName=$choiceName, choiceValue=$choiceValue, choiceFileName=$choiceFileName, datasetOrder=$datasetOrder, brameTorOrder=$brameTorOrder, choiceOrder=$choiceOrder)"
}
