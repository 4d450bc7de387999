package sync.trial

import app.models.FactModel
import app.models.SyncState
import app.models.toFactMeasurementModel
import app.models.toIdDimension

/**
 * Records built from a server response are SYNCED, unchanged and not scored. The payload carries
 * no location accuracy state, so it stays null.
 */
fun SyncTrialResponseFactAPIModel.toDomain(
    brameTorOrderToData: Map<String, String>,
    dimensionMetaInternalOrderToIdPerDataset: Map<String, String>,
    localFiles: List<String?>,
): FactModel {
    val latitude = location?.latitude
    val longitude = location?.longitude
    val altitude = location?.altitude
    val horizontalAccuracy = location?.horizontalAccuracy
    val verticalAccuracy = location?.verticalAccuracy
    val locationValidUntil = location?.validUntil

    val dimensions = dimensions.map {
        it.toIdDimension(dimensionMetaInternalOrderToIdPerDataset)
    }

    // Measurements whose conversion returns null are dropped. The domain model can therefore hold
    // fewer measurements than were received.
    val measurements = measurements.mapNotNull {
        it.toFactMeasurementModel(brameTorOrderToData, localFiles)
    }

    // treatmentId becomes text, so 42 gives "42" and null stays null.
    return FactModel(
        id = id,
        timestamp = timestamp,
        createdTimeStamp = createdTimestamp,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        horizontalAccuracy = horizontalAccuracy,
        verticalAccuracy = verticalAccuracy,
        locationValidUntil = locationValidUntil,
        locationAccuracyState = null,
        syncState = SyncState.SYNCED,
        isDeleted = isDeleted,
        isChanged = false,
        isScored = false,
        historyId = historyId,
        dimensions = dimensions,
        measurements = measurements,
        referenceDimensionId = referenceDimensionId,
        visitId = visitId,
        treatmentId = treatmentId?.toString(),
        datasetId = datasetId,
    )
}
