/*
 * Holds one country's numeric id, its name and its ISO code.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class Country (
    val id: Int,
    val name: String,
    val isoCode: String,
) {
    class IdAdapter(val idAdapter: ColumnAdapter<Int, Long>)
}
