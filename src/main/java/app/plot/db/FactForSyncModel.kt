/*
 * Holds one fact as read for sync, before toSyncModel turns it into the request model.
 */
package app.plot.db

import kotlinx.datetime.Instant as Timestamp
import app.sync5.SyncDataRequestLocationAPIModel as SyncDataRequestLocation

/**
 * The keys of dimensions and measurements are looked up with the keys of the DimensionMapCache
 * maps for datasetId.
 */
data class FactForSyncModel(
    val id: String,
    val datasetId: Int,
    val visitId: String?,
    val referenceDimensionId: String?,
    val timestamp: Timestamp,
    val createdTimestamp: Timestamp,
    val historyId: String?,
    val isDeleted: Boolean,
    val treatmentId: String?,
    val dimensions: MutableMap<Int, String>,
    val measurements: Map<Int, FactForSyncMeasurementModel>,
    val location: SyncDataRequestLocation?,
    val updatedAttributes: List<String>
)
