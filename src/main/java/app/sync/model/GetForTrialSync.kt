/*
 * Carries the same fields as GetForSync, in the same order and with the same nullability, as an
 * immutable value with timestamps, optional position data, sync state flags and linking ids.
 */
package app.sync.model

import app.models.SyncState
import kotlinx.datetime.Instant as Timestamp

/**
 * This is a separate type from GetForSync even though the fields match one for one, so a
 * GetForSync instance never equals a GetForTrialSync, and converting between them means copying
 * each field by name.
 */
data class GetForTrialSync (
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
    val version: Int,
    val historyId: String,
    val sourceId: String,
    val visitId: String?,
    val datasetId: Int,
    val brameTorId: Int?,
    val factId: String?,
    val order: Int?,
    val extraId: String?,
    val dimensionId: String?,
    val dimensionMetaId: Int?,
)
