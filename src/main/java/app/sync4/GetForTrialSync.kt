/*
 * Holds one synced record: its id, timestamps, optional location with accuracies and an expiry,
 * optional file name, URL and comment, its sync state and created, deleted and uploaded flags, and
 * ids linking it to history, visit, dataset and dimensions.
 */
package app.sync4

import app.models.SyncState
import app.time.Timestamp

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including the
 * star-projected attribute list.
 */
data class GetForTrialSync(
    val id: String,

    val timestamp: Timestamp,
    val createdTimestamp: Timestamp,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
    val locationValidUntil: Timestamp?,
    val updatedAttributes: List<*>?,
    val filename: String?,
    val url: String?,
    val comment: String?,
    val state: SyncState,
    val isCreatedLocally: Boolean,
    val isDeleted: Boolean,
    val isUploaded: Boolean,
    val historyId: String,
    val referenceDimensionId: String?,
    val visitId: String?,
    val datasetId: Int,
    val brameTorId: Int?,
    val factId: String?,
    val order: Int?,
    val extraId: String?,
    val dimensionId: String?,
    val dimensionMetaId: Int?
)
