/*
 * Defines the request model for one extra record: it implements Record for the overridden fields
 * and adds updated attributes, user email and location.
 */
package app.sync5

import app.networking.models.Record
import kotlinx.serialization.Serializable
import networking.models.response.EntryDimensionResponse
import time.Timestamp

/**
 * The encoded form comes from SyncDataExtraSerializer rather than a generated serializer, so these
 * property names do not by themselves decide the keys.
 */
@Serializable(with = SyncDataExtraSerializer::class)
data class SyncDataRequestExtraAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Timestamp,
    override val createdTimestamp: Timestamp,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    override val factId: String?,
    override val brameTorId: Int?,
    val updatedAttributes: List<String>,
    val userEmail: String,
    override val dimensions: List<EntryDimensionResponse>,
    val location: SyncDataRequestLocation?
): Record
