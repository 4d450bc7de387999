/*
 * Converts SyncDataResponseFactAPIModel to and from one flat JSON object, building on
 * BaseSyncDataFactAPIModelSerializer. Reading maps snake_case keys to fields and parses both
 * timestamps as Instant. The location, dimension and measurement serializers each read their own
 * keys from that same object. Writing starts from the base serializer's object and then merges the
 * location's keys into it.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncDataFactAPIModelSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

internal object SyncDataResponseFactAPIModelSerializer : BaseSyncDataFactAPIModelSerializer<SyncDataResponseFactAPIModel>() {

    override val descriptorName: String = "SyncDataResponseFactAPIModel"

    override fun createInstance(jsonObject: JsonObject): SyncDataResponseFactAPIModel {
        return SyncDataResponseFactAPIModel(
            id = jsonObject.getString("id"),
            datasetId = jsonObject.getString("dataset_id"),
            visitId = jsonObject.getOptionalString("visit_id"),
            referenceDimensionId = jsonObject.getOptionalString("reference_dim_id"),
            timestamp = Instant.parse(jsonObject.getString("timestamp")),
            createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp")),
            historyId = jsonObject.getString("history_id"),
            isDeleted = jsonObject.getBoolean("deleted"),
            treatmentId = jsonObject.getOptionalInt("treatment_id"),
            location = SyncDataLocationAPIModel.serializer().deserializeFromJsonObject(jsonObject),
            dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
            measurements = FactMeasurementEntryListSerializer.deserializeFromJsonObject(jsonObject)
        )
    }

    override fun serialize(encoder: Encoder, value: SyncDataResponseFactAPIModel) {
        // Only a JsonEncoder can produce the merged JsonObject, so any other format fails here.
        val jsonOutput = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")

        // Copied into a mutable map so the location's keys can be added.
        val map = serializeToJsonObject(value, jsonOutput).toMutableMap()
        // The location must encode to a JSON object, or .jsonObject throws. putAll overwrites
        // existing entries, so a location key with the same name as a fact key replaces the fact's
        // value.
        map.putAll(jsonOutput.json.encodeToJsonElement(value.location).jsonObject.toMap())

        jsonOutput.encodeJsonElement(JsonObject(map))
    }

}
