/*
 * Converts a synced dataset dimension meta into the app's DatasetDimensionMetaModel. It renames
 * shouldUseForPlot to shouldBeUsedForPlot and turns each linked dimension into a limit model.
 */
package app.models

import app.apimodels.SyncDataDatasetDimensionMetaLimitAPIModel
import app.syncdata.SyncDataDatasetDimensionMetaAPIModel

fun SyncDataDatasetDimensionMetaAPIModel.toDatasetDimensionMeta() =
    DatasetDimensionMetaModel(
        id = id.toInt(),
        order = order,
        internalOrder = internalOrder,
        visibility = visibility,
        isRequired = isRequired,
        shouldBeUsedForPlot = shouldUseForPlot,
        shouldAllowCreation = shouldAllowCreation,
        datasetId = datasetId.toInt(),
        dimensionMetaId = dimensionMetaId.toInt(),
        limits = linkedDimensions.map { limit: SyncDataDatasetDimensionMetaLimitAPIModel ->
            DatasetDimensionMetaLimitModel(
                id = limit.id,
                nameOverride = limit.nameOverride,
                isOptional = limit.isOptional,
                dimensionId = limit.dimensionId
            )
        }
    )
