/*
 * Holds one DimensionMeta row, with an Adapter mapping its Int id to a Long column.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public data class DimensionMeta(
  public val id: Int,
  public val name: String,
  public val slug: String?,
  public val isDate: Boolean,
) {
  public class Adapter(
    public val idAdapter: ColumnAdapter<Int, Long>,
  )
}
