package sync.trial

import app.models.TrialModel
import app.models.UnitSystemModel

/**
 * Copies each trial field one-to-one (the trial documents are stored on their own).
 */
fun TrialAPIModel.toSyncTrial(): TrialModel {
    // unitSystemModelId is not read from the API model. Every mapped trial gets
    // UnitSystemModel.defaultUnitSystem().id, so the unit system always starts at the default.
    return TrialModel(
        id = this.id,
        name = this.name,
        description = this.description,
        code = this.code,
        plants = this.plants,
        spaceBetweenRows = this.spaceBetweenRows,
        spaceInsideRows = this.spaceInsideRows,
        squareMetersPerPlot = this.squareMetersPerPlot,
        rowsPerPlot = this.rowsPerPlot,
        plotLength = this.plotLength,
        plotWidth = this.plotWidth,
        plotDesign = this.plotDesign,
        border = this.border,
        scheduledPlantingDate = this.scheduledPlantingDate,
        fieldSelection = this.fieldSelection,
        disablePicturesFromGallery = this.disableSelectingPicturesFromGallery,
        requiredLocationAccuracy = this.requiredLocationAccuracy,
        warnLocationAccuracy = this.shouldShowLocationAccuracyWarning,
        walkOrder = this.walkingOrder,
        startingCorner = this.startingCorner,
        hasCustomPlotNumbers = this.hasCustomPlotNumbers,
        allowCreateDimension = this.shouldAllowCreateDimension,
        shouldEnforceReasonForEditingObservations = this.shouldAskForChangeReason,
        showWarningForMissingRequiredMeasurements = this.shouldShowWarningForMissingMeasurements,
        canEdit = this.canEdit,
        state = this.state,
        version = this.version,
        permissionHash = this.permissionHash,
        enableBidirectionalSync = this.isBidirectionalSyncEnabled,
        stageId = this.stageId,
        cropId = this.cropId,
        cultivationTypeId = this.cultivationTypeId,
        fieldPreparationTypeId = this.fieldPreparationTypeId,
        irrigationTypeId = this.irrigationTypeId,
        unitSystemId = UnitSystemModel.defaultUnitSystem().id,
        customerDimensions = this.customerDimensions
    )
}
