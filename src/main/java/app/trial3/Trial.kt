/*
 * Describes one trial row as an immutable data class, with nullable properties for values that may
 * be absent. A nested adapter bundle is what query classes such as UnitSystemQueries take to
 * translate between these Kotlin types and the stored column types. Six columns get an adapter:
 * five Int columns stored as Long, and the planting date stored as String.
 */
package app.trial3

import kotlinx.datetime.LocalDate
import app.cash.sqldelight.ColumnAdapter

/**
 * unitSystemId matches UnitSystem.id, which is how UnitSystemQueries tells which unit systems are
 * still in use by given trials.
 */
data class Trial(
    val id: Int,
    val name: String,
    val description: String,
    val code: String,
    val plants: Int?,
    val spaceBetweenRows: Double?,
    val spaceInsideRows: Double?,
    val squareMetersPerPlot: Double?,
    val rowsPerPlot: Int?,
    val plotLength: Double?,
    val plotWidth: Double?,
    val plotDesign: String,
    val border: String,
    val scheduledPlantingDate: LocalDate?,
    val fieldSelection: String,
    val walkOrder: String,
    val startingCorner: String,
    val requiredLocationAccuracy: Int,
    val disablePicturesFromGallery: Boolean,
    val warnLocationAccuracy: Boolean,
    val customPlotNumbers: Boolean,
    val allowCreateDimension: Boolean,
    val shouldEnforceReasonForEditingObservations: Boolean,
    val showWarningForMissingRequiredMeasurements: Boolean,
    val canEdit: Boolean,
    val state: String,
    val version: String?,
    val permissionHash: String?,
    val enableBidirectionalSync: Boolean,
    val stageId: String?,
    val cropId: String?,
    val cultivationTypeId: String?,
    val fieldPreparationTypeId: String?,
    val irrigationTypeId: String?,
    val unitSystemId: Int,
) {
    /**
     * Each adapter converts one column; idAdapter also encodes the trial ids that
     * UnitSystemQueries binds when deleting unused unit systems.
     */
    class TrialAdapter(
        val idAdapter: ColumnAdapter<Int, Long>,
        val plantsAdapter: ColumnAdapter<Int, Long>,
        val rowsPerPlotAdapter: ColumnAdapter<Int, Long>,
        val scheduledPlantingDateAdapter: ColumnAdapter<LocalDate, String>,
        val requiredLocationAccuracyAdapter: ColumnAdapter<Int, Long>,
        val unitSystemIdAdapter: ColumnAdapter<Int, Long>,
    )
}
