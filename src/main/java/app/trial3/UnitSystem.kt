/*
 * Holds a unit system's id and name, plus a wrapper around the id column adapter.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class UnitSystem(
    val id: Int,
    val name: String
) {
    class IdAdapter(val idAdapter: ColumnAdapter<Int, Long>)
}
