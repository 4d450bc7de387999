/*
 * Holds one filter's settings as an immutable data class, so equality, hashing and copy use every
 * property listed. It has no behaviour of its own.
 */
package app.trial3

import kotlinx.datetime.LocalDate

/**
 * Nullable fields such as plants, plot sizes, scheduledPlantingDate and the type ids may be
 * absent, while the Boolean flags, requiredLocationAccuracy and unitSystemId always have a value.
 */
data class Filter(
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
    val cropName: String?,
    val stageName: String?,
)
