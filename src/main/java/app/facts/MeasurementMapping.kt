/*
 * Maps a Dataset2 row to a DatasetModel, copying its ten fields unchanged.
 */
package app.facts

import app.models.DatasetModel
import app.trial3.Dataset2

/**
 * Arguments bind by name, so the two similar selection flags cannot be swapped by parameter order.
 */
fun Dataset2.toMeasurement(): DatasetModel {
    return DatasetModel(
        id = id,
        name = name,
        code = code,
        imageResolutionHeight = imageResolutionHeight,
        imageResolutionWidth = imageResolutionWidth,
        order = order,
        shouldForceSiteSelection = shouldForceSiteSelection,
        shouldSkipDimensionSelection = shouldSkipDimensionSelection,
        canAddFact = canAddFact,
        trialId = trialId,
    )
}
