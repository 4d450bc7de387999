/*
 * Holds one record's values for sync as an immutable data class, mirroring GetById property for
 * property. The generated equals checks the runtime type, so an instance never equals a GetById
 * even when every value matches.
 */
package app.sync4

import app.time.Timestamp
import app.models.SyncState

/**
 * Because equals and hashCode cover every property, including updatedAttributes, two instances
 * differ if any single field differs. All properties are val, so a changed record comes from
 * copy(...).
 */
data class GetForSync (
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
