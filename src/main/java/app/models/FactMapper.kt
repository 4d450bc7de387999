/*
 * Builds a FactModel from a sync-data fact response. It copies the identity fields and timestamps,
 * flattens the nested location into separate fields, and hands dimensions and attributes to their
 * own mapper functions.
 */
package app.models

import app.syncdata.SyncDataResponseFactAPIModel

/**
 * The two order lookups and localFiles are not used here. They are only passed through, to the
 * dimension mapper and the attribute mapper.
 */
fun SyncDataResponseFactAPIModel.toFactModel(brameTorOrderToData: BrameTorOrderToData,
                dimensionMetaInternalOrderToIdPerDataset: DimensionMetaInternalOrderToIdPerDataset,
                localFiles: List<LocalFile>): FactModel {

    // mapNotNull drops attributes whose conversion returns null, so five attributes with one null
    // result give four measurements. isInvalid and isOptional are fixed to false,
    // updatedAttributes to null and state to SYNCED. A null treatmentId stays null.
    return FactModel(
            this.id, this.timestamp, this.createdTimestamp,
            latitude = this.location.latitude,
            longitude = this.location.longitude,
            altitude = this.location.altitude,
            horizontalAccuracy = this.location.horizontalAccuracy,
            verticalAccuracy = this.location.verticalAccuracy,
            locationValidUntil = this.location.validUntil, isDeleted = this.isDeleted,
            isInvalid = false, isOptional = false, historyId = this.historyId,
            updatedAttributes = null,
            dimensions = this.dimensions.map { it.toIdDimension(dimensionMetaInternalOrderToIdPerDataset) },
            measurements = this.attributes.mapNotNull { it.toFactMeasurementModel(brameTorOrderToData, localFiles) },
            referenceDimensionId = this.referenceDimensionId,
            visitId = this.visitId, state = SyncState.SYNCED, treatmentId = this.treatmentId?.toString(),
            datasetId = this.datasetId.toInt()
    )
}
