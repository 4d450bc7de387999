/*
 * Turns a decoded sync extra record into the app's ExtraModel. The optional location is flattened
 * into separate fields, dimensions are translated through a per-dataset lookup, and the code works
 * out whether the attached file still needs uploading.
 */
package sync.trial

import app.models.ExtraModel
import app.models.SyncState
import app.models.toIdDimension

/**
 * Records built from a server response start as SYNCED and not created locally. The payload
 * carries no updated attributes, so they stay null.
 */
fun SyncTrialResponseExtraAPIModel.toDomain(
    dimensionMetaInternalOrderToIdPerDataset: Map<Int, Int>,
    localFiles: List<String?>
): ExtraModel {
    // When location is null, all six location fields end up null together.
    val latitude = location?.latitude
    val longitude = location?.longitude
    val altitude = location?.altitude
    val horizontalAccuracy = location?.horizontalAccuracy
    val verticalAccuracy = location?.verticalAccuracy
    val locationValidUntil = location?.validUntil
    // With fileURL null, fileName "a.jpg" and localFiles holding "a.jpg", this is false; any
    // non-null URL makes it true. A null fileName with a null entry in localFiles also gives
    // false.
    val isUploaded = fileURL != null || !localFiles.contains(fileName)

    val dimensions = dimensions.map {
        it.toIdDimension(dimensionMetaInternalOrderToIdPerDataset)
    }

    return ExtraModel(
        id = id,
        timestamp = timestamp,
        createdTimestamp = createdTimestamp,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        horizontalAccuracy = horizontalAccuracy,
        verticalAccuracy = verticalAccuracy,
        locationValidUntil = locationValidUntil,
        updatedAttributes = null,
        filename = fileName,
        url = fileURL,
        comment = comment,
        state = SyncState.SYNCED,
        isCreatedLocally = false,
        isDeleted = isDeleted,
        isUploaded = isUploaded,
        historyId = historyId,
        referenceDimensionId = referenceDimensionId,
        visitId = visitId,
        datasetId = datasetId,
        factId = factId,
        brameTorId = brameTorId,
        dimensions = dimensions,
    )
}
