/*
 * Holds a customer row and a holder for the adapter mapping its Int id to Long.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public data class Customer2(
  public val id: Int,
  public val name: String,
) {
  // Text form carries the table's name.
  override fun toString(): String = "Customer(id=$id, name=$name)"

  public class CustomerIdAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
  )
}
