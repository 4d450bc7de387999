/*
 * Pairs a brameTorId with a dimension id and compares instances by value; the nested adapter maps
 * the Int id to a Long column and back.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class TrialLimit(
  val brameTorId: Int,
  val dimensionId: String
) {
  class TrialLimitAdapter(
    val brameTorIdAdapter: ColumnAdapter<Int, Long>,
  )

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TrialLimit) return false
    if (brameTorId != other.brameTorId) return false
    if (dimensionId != other.dimensionId) return false
    return true
  }

  override fun hashCode(): Int {
    // Folds in the fields in the same order as equals, multiplying the total by 31 at each step.
    var result = brameTorId
    result = 31 * result + dimensionId.hashCode()
    return result
  }

  override fun toString(): String {
    return "TrialLimit(brameTorId=$brameTorId, dimensionId=$dimensionId)"
  }
}
