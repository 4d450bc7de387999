/*
 * Builds an ExtraModel from a sync response, marking it SYNCED and not created locally.
 */
package app.models

import app.syncdata.SyncDataResponseExtraAPIModel

/**
 * isUploaded is true when the server gives a file URL or fileName is absent from localFiles. With
 * no URL and "a.jpg" in localFiles, it is false.
 */
fun SyncDataResponseExtraAPIModel.toExtraModel(dimensionMetaInternalOrderToIdPerDataset: Map<Int, Int>, localFiles: List<String>): ExtraModel = ExtraModel(
    id,
    timestamp,
    createdTimestamp,
    location?.latitude,
    location?.longitude,
    location?.altitude,
    location?.horizontalAccuracy,
    location?.verticalAccuracy,
    location?.validUntil,
    null,
    fileName,
    fileURL,
    comment,
    SyncState.SYNCED,
    false,
    isDeleted,
    isUploaded = fileURL != null || !localFiles.contains(fileName),
    historyId,
    referenceDimensionId,
    visitId,
    datasetId.toInt(),
    brameTorId,
    factId,
    dimensions.map { it.toIdDimension(dimensionMetaInternalOrderToIdPerDataset) },
)
