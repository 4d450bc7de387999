/*
 * Holds one choice row for a BrameTor, with equality and hashing over all six fields, including
 * the private choiceOrder.
 */
package app.trial3

public class SelectableMeasurementChoice(
  public val brameTorId: Int,
  public val choiceId: String,
  public val choiceName: String,
  public val choiceValue: Double,
  public val choiceFileName: String?,
  private val choiceOrder: Long,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SelectableMeasurementChoice) return false
    if (brameTorId != other.brameTorId) return false
    if (choiceId != other.choiceId) return false
    if (choiceName != other.choiceName) return false
    // Using compareTo makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
    // Double.hashCode.
    if (choiceValue.compareTo(other.choiceValue) != 0) return false
    if (choiceFileName != other.choiceFileName) return false
    if (choiceOrder != other.choiceOrder) return false
    return true
  }

  override fun hashCode(): Int {
    var result = brameTorId
    result = 31 * result + choiceId.hashCode()
    result = 31 * result + choiceName.hashCode()
    result = 31 * result + choiceValue.hashCode()
    // A null file name adds 0 to the hash.
    result = 31 * result + (choiceFileName?.hashCode() ?: 0)
    result = 31 * result + choiceOrder.hashCode()
    return result
  }

  /**
   * The printed label is GetSelectableMeasurementChoices rather than the class name.
   */
  override fun toString(): String =
      """
      GetSelectableMeasurementChoices(brameTorId=$brameTorId, choiceId=$choiceId, choiceName=$choiceName, choiceValue=$choiceValue, choiceFileName=$choiceFileName, choiceOrder=$choiceOrder)
      """.trimIndent()
}
