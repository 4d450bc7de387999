package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.MeasurementType2

/**
 * Holds the four FactLogMeasurement column adapters by name (type stored as text, the others as
 * Long) and has no behaviour of its own.
 */
class MeasurementAdapters2(
    public val typeAdapter: ColumnAdapter<MeasurementType2, String>,
    public val orderAdapter: ColumnAdapter<Int, Long>,
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
    public val unitIdAdapter: ColumnAdapter<Int, Long>
)
