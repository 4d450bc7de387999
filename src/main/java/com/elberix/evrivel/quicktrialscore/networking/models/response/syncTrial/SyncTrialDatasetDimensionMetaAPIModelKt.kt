/*
 * Converts a decoded sync entry into the app's dataset dimension model, and JvmName fixes the
 * class name that Java callers see.
 */
@file:JvmName("SyncTrialDatasetDimensionMetaAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel

/**
 * Numeric ids become strings, so id 42 gives "42", while visibility, the required and creation
 * flags and linkedDimensions are not carried over.
 */
fun SyncTrialDatasetDimensionMetaAPIModel.toDatasetDimensionMetaModel(): DatasetDimensionMetaModel =
    DatasetDimensionMetaModel(
        id = id.toString(),
        datasetId = datasetId.toString(),
        dimensionMetaId = dimensionMetaId.toString(),
        internalOrder = internalOrder,
        order = order,
        useForPlot = shouldUseForPlot,
    )
