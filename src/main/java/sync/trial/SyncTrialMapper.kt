package sync.trial

import app.models.TrialModel
import app.models.UnitSystemModel

/**
 * Copies each trial field one-to-one. Two fields are renamed: shouldShowLocationAccuracyWarning
 * becomes showLocationAccuracyWarning, and trialDocuments becomes documentIds.
 */
fun TrialAPIModel.toSyncTrial(): TrialModel {
    // unitSystemModelId is not read from the API model. Every mapped trial gets
    // UnitSystemModel.getDefault().id, so the unit system always starts at the default.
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
        disableSelectingPicturesFromGallery = this.disableSelectingPicturesFromGallery,
        requiredLocationAccuracy = this.requiredLocationAccuracy,
        showLocationAccuracyWarning = this.shouldShowLocationAccuracyWarning,
        walkOrder = this.walkingOrder,
        startingCorner = this.startingCorner,
        hasCustomPlotNumbers = this.hasCustomPlotNumbers,
        shouldAllowCreateDimension = this.shouldAllowCreateDimension,
        shouldAskForChangeReason = this.shouldAskForChangeReason,
        shouldShowWarningForMissingMeasurements = this.shouldShowWarningForMissingMeasurements,
        canEdit = this.canEdit,
        state = this.state,
        version = this.version,
        permissionHash = this.permissionHash,
        isBidirectionalSyncEnabled = this.isBidirectionalSyncEnabled,
        stageId = this.stageId,
        cropId = this.cropId,
        cultivationTypeId = this.cultivationTypeId,
        fieldPreparationTypeId = this.fieldPreparationTypeId,
        irrigationTypeId = this.irrigationTypeId,
        unitSystemModelId = UnitSystemModel.getDefault().id,
        documentIds = this.trialDocuments
    )
}
