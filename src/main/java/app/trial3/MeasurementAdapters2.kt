package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Holds four ColumnAdapter<Int, Long> values by name and has no behaviour of its own.
 */
class MeasurementAdapters2(
    public val typeAdapter: ColumnAdapter<Int, Long>,
    public val orderAdapter: ColumnAdapter<Int, Long>,
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
    public val unitIdAdapter: ColumnAdapter<Int, Long>
)
