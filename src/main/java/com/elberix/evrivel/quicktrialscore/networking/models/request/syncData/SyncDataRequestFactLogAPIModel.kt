/*
 * Holds one logged fact in a sync request. It has the fields every sync fact shares, plus the
 * location, updated attribute names and user email that SyncDataRequestFactAPIModel also carries,
 * and adds a source id and a version number.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataFactAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through SyncDataRequestFactLogAPIModelSerializer instead of a generated
 * serializer, so the JSON key names and layout are defined there, not by these property names.
 */
@Serializable(with = SyncDataRequestFactLogAPIModelSerializer::class)
data class SyncDataRequestFactLogAPIModel(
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
    val sourceId: String,
    val version: Int
) : SyncDataFactAPIModel
