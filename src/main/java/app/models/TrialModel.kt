/*
 * Holds the full settings of one trial, such as plot geometry, design, location accuracy and sync
 * flags. It also answers a few questions about its string-coded design and state.
 */
package app.models

import kotlinx.datetime.LocalDate

/**
 * customerDimensions is a List<*>, so callers must check the element types before using them.
 */
data class TrialModel(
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
    val disablePicturesFromGallery: Boolean,
    val requiredLocationAccuracy: Int,
    val warnLocationAccuracy: Boolean,
    val walkOrder: String,
    val startingCorner: String,
    val hasCustomPlotNumbers: Boolean,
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
    val customerDimensions: List<*>
) : Model {
    /**
     * The design and state checks compare exact lowercase strings, so a value differing only in
     * case, such as "Customer", returns false.
     */
    fun isCustomerPlotDesign(): Boolean {
        return plotDesign == "customer"
    }

    fun isManualPlotDesign(): Boolean {
        return plotDesign == "manual"
    }

    fun isPreviewState(): Boolean {
        return state == "preview"
    }
}
