/*
 * Declares the fact record sent in sync requests. It combines the fields required by
 * SyncDataMeasurableValue with a location, updated attributes and a user email. Encoding and
 * decoding both go through SyncDataRequestFactApiModelSerializer.
 */
package app.sync5

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncDataMeasurableValue
import kotlinx.serialization.Serializable
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.MeasurementModel
import Pg.h_2

/**
 * Only location, updatedAttributes and userEmail are not overrides of SyncDataMeasurableValue, and
 * these are the same three keys the serializer writes itself on top of the base object.
 */
@Serializable(with = SyncDataRequestFactApiModelSerializer::class)
data class SyncDataRequestFactAPIModel(
    override val id: String,
    override val datasetId: String,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: h_2,
    override val createdTimestamp: h_2,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<MeasurementModel>,
    val location: SyncDataRequestLocation?,
    val updatedAttributes: List<String>,
    val userEmail: String
) : SyncDataMeasurableValue
