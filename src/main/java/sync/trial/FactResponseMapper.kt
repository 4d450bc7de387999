/*
 * Converts a decoded sync fact into the app's FactModel. The optional location is split into flat
 * fields, dimensions are resolved per dataset, and measurements are converted using the order
 * lookup and the list of local files.
 */
package sync.trial

import app.models.FactModel
import app.models.MeasurementType2
import app.models.SyncState
import app.models.toFactMeasurementModel
import app.models.toIdDimension

/**
 * Records built from a server response are SYNCED, neither invalid nor optional (the post-sync
 * check sets both). The payload carries no updated attributes, so they stay null.
 */
fun SyncTrialResponseFactAPIModel.toDomain(
    brameTorOrderToData: Map<Int, Pair<Int, MeasurementType2>>,
    dimensionMetaInternalOrderToIdPerDataset: Map<Int, Int>,
    localFiles: List<String>,
): FactModel {
    // A null location leaves all six location fields null.
    val latitude = location?.latitude
    val longitude = location?.longitude
    val altitude = location?.altitude
    val horizontalAccuracy = location?.horizontalAccuracy
    val verticalAccuracy = location?.verticalAccuracy
    val locationValidUntil = location?.validUntil

    val dimensions = dimensions.map {
        it.toIdDimension(dimensionMetaInternalOrderToIdPerDataset)
    }

    // mapNotNull drops any measurement whose conversion returns null; three DTOs with one such
    // result give two measurements.
    val measurements = measurements.mapNotNull {
        it.toFactMeasurementModel(brameTorOrderToData, localFiles)
    }

    // treatmentId becomes a string for the domain model, so 42 is stored as "42" and null stays
    // null.
    return FactModel(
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
        state = SyncState.SYNCED,
        isDeleted = isDeleted,
        isInvalid = false,
        isOptional = false,
        historyId = historyId,
        dimensions = dimensions,
        measurements = measurements,
        referenceDimensionId = referenceDimensionId,
        visitId = visitId,
        treatmentId = treatmentId?.toString(),
        datasetId = datasetId,
    )
}
