package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class DerivedTraitUnit(
  public val brameTorId: Int,
  public val unitLabel: String,
) {
  /**
   * Converts the Int brameTorId to and from its Long column storage.
   */
  public class Adapters(
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
  )
}
