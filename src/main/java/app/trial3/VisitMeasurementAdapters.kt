package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Holds three ColumnAdapter<Int, Long> values by name and has no behaviour of its own.
 */
class VisitMeasurementAdapters(
    public val typeAdapter: ColumnAdapter<Int, Long>,
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
    public val scheduledVisitIdAdapter: ColumnAdapter<Int, Long>
)
