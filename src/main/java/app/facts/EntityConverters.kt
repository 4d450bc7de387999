/*
 * Turns a generated Trial row into the TrialModel used by the rest of the app by copying each
 * column into the model field of the same name. The one renamed field is customPlotNumbers, which
 * becomes hasCustomPlotNumbers. Customer dimensions are kept in a separate link table and are not
 * read here.
 */
package app.facts

import app.models.TrialModel
import app.trial3.Trial

/**
 * TrialRepository3.getExperiment uses this for single-trial lookups. customerDimensions always
 * comes back empty, so if such a model is passed to replaceAll, no link rows are written for it.
 * Callers that need the dimension ids must fetch them with listExperimentsById.
 */
fun Trial.toEntityModel(): TrialModel {
    return TrialModel(
            id = id,
            name = name,
            description = description,
            code = code,
            plants = plants,
            spaceBetweenRows = spaceBetweenRows,
            spaceInsideRows = spaceInsideRows,
            squareMetersPerPlot = squareMetersPerPlot,
            rowsPerPlot = rowsPerPlot,
            plotLength = plotLength,
            plotWidth = plotWidth,
            plotDesign = plotDesign,
            border = border,
            scheduledPlantingDate = scheduledPlantingDate,
            fieldSelection = fieldSelection,
            disablePicturesFromGallery = disablePicturesFromGallery,
            requiredLocationAccuracy = requiredLocationAccuracy,
            warnLocationAccuracy = warnLocationAccuracy,
            walkOrder = walkOrder,
            startingCorner = startingCorner,
            hasCustomPlotNumbers = customPlotNumbers,
            allowCreateDimension = allowCreateDimension,
            shouldEnforceReasonForEditingObservations = shouldEnforceReasonForEditingObservations,
            showWarningForMissingRequiredMeasurements = showWarningForMissingRequiredMeasurements,
            canEdit = canEdit,
            state = state,
            version = version,
            permissionHash = permissionHash,
            enableBidirectionalSync = enableBidirectionalSync,
            stageId = stageId,
            cropId = cropId,
            cultivationTypeId = cultivationTypeId,
            fieldPreparationTypeId = fieldPreparationTypeId,
            irrigationTypeId = irrigationTypeId,
            unitSystemId = unitSystemId,
            customerDimensions = listOf<Any>()
    )
}
