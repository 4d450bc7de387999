/*
 * Holds one record as an immutable data class. Its properties match GetForSync in name, type,
 * order and nullability, and equals, hashCode, copy and componentN are generated over all of them.
 */
package app.sync4

import app.time.Timestamp
import app.models.SyncState

/**
 * Only id, the two timestamps, state, the three flags, historyId and datasetId are non-null. The
 * location values, updatedAttributes, file fields and other identifiers may be null, and
 * updatedAttributes is List<*>, so its elements read back as Any?.
 */
data class GetById(
    val id: String,
    val timestamp : Timestamp,
    val createdTimestamp : Timestamp,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
    val locationValidUntil : Timestamp?,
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
