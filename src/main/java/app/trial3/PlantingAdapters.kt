package app.trial3

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

/**
 * Holds one adapter per TrialIndex column whose stored type differs: the Int id is stored as Long,
 * the planting date as text.
 */
class PlantingAdapters(
    val idAdapter: ColumnAdapter<Int, Long>,
    val scheduledPlantingDateAdapter: ColumnAdapter<LocalDate, String>,
)
