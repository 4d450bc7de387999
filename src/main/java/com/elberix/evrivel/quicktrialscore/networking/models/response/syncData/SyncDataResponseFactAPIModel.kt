/*
 * Holds one fact record from a sync-data response, implementing SyncDataFactAPIModel and adding a
 * location field. JSON conversion goes through SyncDataResponseFactAPIModelSerializer instead of
 * generated code.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataFactAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The custom serializer reads the location from the same flat JSON object as the fact fields, so
 * the JSON carries no nested location object.
 */
@Serializable(with = SyncDataResponseFactAPIModelSerializer::class)
data class SyncDataResponseFactAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    val location: SyncDataLocationAPIModel,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<FactMeasurementEntryAPIModel>
) : SyncDataFactAPIModel
