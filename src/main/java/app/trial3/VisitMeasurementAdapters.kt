package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.database.SqlOperation

/**
 * Holds the DerivedTraitOperation column adapters by name (type as text, the two ids as
 * ColumnAdapter<Int, Long>) and has no behaviour of its own.
 */
class VisitMeasurementAdapters(
    public val typeAdapter: ColumnAdapter<SqlOperation, String>,
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
    public val scheduledVisitIdAdapter: ColumnAdapter<Int, Long>
)
