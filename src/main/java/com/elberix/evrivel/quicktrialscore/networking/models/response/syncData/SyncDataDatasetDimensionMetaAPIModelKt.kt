/*
 * JvmName sets the Java class name that holds this file's top-level mapping function.
 */
@file:JvmName("SyncDataDatasetDimensionMetaAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel

/**
 * Only the ids, both orders and the plot flag carry over; the other fields are dropped.
 */
internal fun SyncDataDatasetDimensionMetaAPIModel.toDatasetDimensionMetaModel() = DatasetDimensionMetaModel(
    id = id,
    datasetId = datasetId,
    dimensionMetaId = dimensionMetaId,
    internalOrder = internalOrder,
    order = order,
    useForPlot = shouldUseForPlot
)
