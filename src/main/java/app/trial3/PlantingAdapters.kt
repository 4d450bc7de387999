package app.trial3

import app.cash.sqldelight.ColumnAdapter

/**
 * Holds one untyped adapter per column. A caller must pass adapters that match each column's
 * stored type.
 */
class PlantingAdapters(
    val idAdapter: ColumnAdapter<Any, Any>,
    val scheduledPlantingDateAdapter: ColumnAdapter<Any, Any>,
)
