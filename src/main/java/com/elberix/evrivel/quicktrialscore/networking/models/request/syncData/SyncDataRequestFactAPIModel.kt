/*
 * Holds one fact record of a sync request: the shared SyncDataFactAPIModel properties, plus a
 * location, the names of updated attributes and a user email that belong to the request side only.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataFactAPIModel

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through SyncDataRequestFactAPIModelSerializer, so the JSON shape is
 * whatever that serializer writes and reads rather than being derived from these properties.
 */
@Serializable(with = SyncDataRequestFactAPIModelSerializer::class)
data class SyncDataRequestFactAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    val location: SyncDataRequestLocationAPIModel?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<FactMeasurementEntryAPIModel>,
    val updatedAttributes: List<String>,
    val userEmail: String,
) : SyncDataFactAPIModel
