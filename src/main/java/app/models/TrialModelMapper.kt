/*
 * Converts a synced trial record into the app's TrialModel through one extension function, copying
 * each field and adapting several names along the way.
 */
package app.models

import app.syncdata.SyncDataTrialModel

/**
 * Most fields are copied unchanged, while id and unitSystemId pass through toInt(). Renamed
 * sources include walkingOrder to walkOrder, shouldAskForChangeReason to
 * shouldEnforceReasonForEditingObservations, and isBidirectionalSyncEnabled to
 * enableBidirectionalSync. Because the function is internal, it is visible only within this
 * module.
 */
internal fun SyncDataTrialModel.toTrialModel(): TrialModel = TrialModel(
    id = this.id.toInt(),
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
    disablePicturesFromGallery = this.disablePicturesFromGallery,
    requiredLocationAccuracy = this.requiredLocationAccuracy,
    warnLocationAccuracy = this.warnLocationAccuracy,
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
    unitSystemId = this.unitSystemId.toInt(),
    customerDimensions = this.customerDimensions
)
