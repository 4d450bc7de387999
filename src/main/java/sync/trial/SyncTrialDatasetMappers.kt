/*
 * Converts a decoded dataset into the app's DatasetModel, copying each field one-to-one under
 * named arguments.
 */
package sync.trial

import app.models.DatasetModel

/**
 * The payload carries no trial reference, so the caller supplies trialId to link the dataset.
 */
fun SyncTrialDatasetAPIModel.toTrialDataset(
    trialId: Int,
): DatasetModel = DatasetModel(
    id = id,
    name = name,
    code = code,
    imageResolutionHeight = imageResolutionHeight,
    imageResolutionWidth = imageResolutionWidth,
    order = order,
    shouldSkipDimensionSelection = shouldSkipDimensionSelection,
    shouldForceSiteSelection = shouldForceSiteSelection,
    canAddFact = canAddFact,
    trialId = trialId,
)
