package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Both fields share the type ColumnAdapter<Int, Long>, so swapped constructor arguments still compile.
 */
class IdAdapters(
    val trialIdAdapter: ColumnAdapter<Int, Long>,
    val customerIdAdapter: ColumnAdapter<Int, Long>
)
