package sync.trial

import app.models.DatasetDimensionMetaModel
import app.models.DatasetDimensionMetaLimitModel

/**
 * Each link's dimensionId stays the limit's dimensionId. An empty limit_tos list gives a meta with
 * no linked dimensions, and nothing is dropped or reordered.
 */
internal fun SyncTrialDatasetDimensionMetaAPIModel.toDomain() = DatasetDimensionMetaModel(
    id = id,
    datasetId = datasetId,
    dimensionMetaId = dimensionMetaId,
    internalOrder = internalOrder,
    order = order,
    visibility = visibility,
    isRequired = isRequired,
    shouldBeUsedForPlot = shouldUseForPlot,
    shouldAllowCreation = shouldAllowCreation,
    limits = linkedDimensions.map { linkModel ->
        DatasetDimensionMetaLimitModel(
            id = linkModel.id,
            nameOverride = linkModel.nameOverride,
            isOptional = linkModel.isOptional,
            dimensionId = linkModel.dimensionId,
        )
    },
)
