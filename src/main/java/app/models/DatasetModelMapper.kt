/*
 * Converts a synced dataset into DatasetModel, copying each field under the same name.
 */
package app.models

import app.syncdata.SyncDataDatasetAPIModel

fun SyncDataDatasetAPIModel.toDatasetModel() =
    DatasetModel(
        id = id.toInt(),
        name = name,
        code = code,
        imageResolutionHeight = imageResolutionHeight,
        imageResolutionWidth = imageResolutionWidth,
        order = order,
        shouldSkipDimensionSelection = shouldSkipDimensionSelection,
        shouldForceSiteSelection = shouldForceSiteSelection,
        canAddFact = canAddFact,
        trialId = trialId.toInt()
    )
