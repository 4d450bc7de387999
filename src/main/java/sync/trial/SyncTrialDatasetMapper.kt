package sync.trial

import app.models.DatasetDimensionMeta2
import app.models.DatasetDimensionMetaLimit2

/**
 * Each link's dimensionId becomes linkToDimensionMetaId. An empty limit_tos list gives a meta with
 * no linked dimensions, and nothing is dropped or reordered.
 */
internal fun SyncTrialDatasetDimensionMetaAPIModel.toDomain() = DatasetDimensionMeta2(
    id = id,
    datasetId = datasetId,
    dimensionMetaId = dimensionMetaId,
    internalOrder = internalOrder,
    order = order,
    visibility = visibility,
    isRequired = isRequired,
    shouldUseForPlot = shouldUseForPlot,
    shouldAllowCreation = shouldAllowCreation,
    linkedDimensions = linkedDimensions.map { linkModel ->
        DatasetDimensionMetaLimit2(
            id = linkModel.id,
            nameOverride = linkModel.nameOverride,
            isOptional = linkModel.isOptional,
            linkToDimensionMetaId = linkModel.dimensionId,
        )
    },
)
