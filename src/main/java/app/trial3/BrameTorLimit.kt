package app.trial3

import app.cash.sqldelight.ColumnAdapter

class BrameTorLimit(
    public val order: Int,
    public val brameTorId: Int,
    public val dimensionId: String
) {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BrameTorLimit) return false
    if (order != other.order) return false
    if (brameTorId != other.brameTorId) return false
    if (dimensionId != other.dimensionId) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash starts from order, not brameTorId. Example: order=1, brameTorId=4,
    // dimensionId="a" gives (31*1 + 4)*31 + 97 = 1182.
    var result = order
    result = 31 * result + brameTorId
    result = 31 * result + dimensionId.hashCode()
    return result
  }

  public override fun toString(): String = "BrameTorLimit(order=${this.order}, brameTorId=${this.brameTorId}, dimensionId=${this.dimensionId})"

  /**
   * Only order and brameTorId have an entry. DimensionId has none.
   */
  class BrameTorLimitAdapters(
    public val orderAdapter: ColumnAdapter<Int, Long>,
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>
  )
}
