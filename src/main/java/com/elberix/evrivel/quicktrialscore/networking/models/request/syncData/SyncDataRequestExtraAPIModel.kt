/*
 * Holds one sync record as sent in a request: the shared fields that SyncDataExtraAPIModel
 * requires, plus three request-only values, namely the names of updated attributes, the user's
 * email and an optional location. JSON conversion goes through the custom serializer named below.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataExtraAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The custom serializer only writes through a JSON encoder and throws SerializationException for
 * any other format.
 */
@Serializable(SyncDataRequestExtraAPIModelSerializer::class)
data class SyncDataRequestExtraAPIModel(
	override val id: String,
	override val datasetId: String,
	override val visitId: String?,
	override val referenceDimensionId: String?,
	override val timestamp: Instant,
	override val createdTimestamp: Instant,
	override val historyId: String?,
	override val isDeleted: Boolean,
	override val comment: String,
	override val fileName: String?,
	override val factId: String?,
	override val brameTorId: Int?,
	val updatedAttributes: List<String>,
	val userEmail: String,
	override val dimensions: List<FactDimensionEntryAPIModel>,
	val location: SyncDataRequestLocationAPIModel?
) : SyncDataExtraAPIModel
