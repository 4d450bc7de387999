/*
 * Bundles the two adapters that turn Int column values into stored Long values.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class ChoiceAdapter(
    val idAdapter: ColumnAdapter<Int, Long>,
    val choiceListIdAdapter: ColumnAdapter<Int, Long>,
)
