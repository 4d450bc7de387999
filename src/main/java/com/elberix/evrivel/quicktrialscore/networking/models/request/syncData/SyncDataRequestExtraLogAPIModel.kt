/*
 * Carries one extra log entry as sent in a sync-data request, implementing the shared
 * SyncDataExtraAPIModel contract and adding request-only fields.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataExtraAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through SyncDataRequestExtraLogAPIModelSerializer rather than a
 * generated serializer; the properties without override (updatedAttributes, userEmail, location,
 * sourceId, version) are the ones the shared interface does not declare.
 */
@Serializable(with = SyncDataRequestExtraLogAPIModelSerializer::class)
data class SyncDataRequestExtraLogAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp:Instant,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val comment: String,
    override val fileName: String?,
    override val factId: String?,
    override val brameTorId: Int?,
    val updatedAttributes: List<String>,
    val userEmail: String,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    val location: SyncDataRequestLocationAPIModel?,
    val sourceId: String,
    val version: Int,
) : SyncDataExtraAPIModel
