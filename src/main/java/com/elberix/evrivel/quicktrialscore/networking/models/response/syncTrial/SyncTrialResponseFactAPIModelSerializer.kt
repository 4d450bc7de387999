/*
 * Converts sync-trial response facts between JSON objects and SyncTrialResponseFactAPIModel.
 * createInstance builds the model from a decoded JsonObject, reading the scalar fields, two
 * ISO-8601 timestamps, an optional location and the dimension and measurement lists. serialize
 * takes the shared fields from the base class's serializeToJsonObject and adds only the location
 * entry. Reading and writing both use LOCATION_KEY, so renaming it changes both sides at once.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncTrialFactAPIModelSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object SyncTrialResponseFactAPIModelSerializer : BaseSyncTrialFactAPIModelSerializer<SyncTrialResponseFactAPIModel>() {

    /**
     * Shared by createInstance and serialize so the location entry is written and read under the
     * same key.
     */
    private const val LOCATION_KEY = "location"

    override val descriptorName: String = "SyncTrialResponseFactAPIModel"

    override fun createInstance(
        jsonObject: JsonObject,
        jsonDecoder: JsonDecoder
    ): SyncTrialResponseFactAPIModel {
        val id = jsonObject.getString("id")
        val datasetId = jsonObject.getInt("dataset_id")
        val visitId = jsonObject.getOptionalString("visit_id")
        val referenceDimensionId = jsonObject.getOptionalString("reference_dim_id")
        // Instant.parse throws if the text is not a valid ISO-8601 instant, so a malformed
        // timestamp fails the whole fact rather than yielding a default.
        val timestamp = Instant.parse(jsonObject.getString("timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp"))
        val historyId = jsonObject.getString("history_id")
        val isDeleted = jsonObject.getBoolean("deleted")
        // A missing key, an explicit JsonNull or any non-object value all give a null location
        // here without an error.
        val locationJsonObject = jsonObject[LOCATION_KEY] as? JsonObject
        val locationModel = locationJsonObject?.let {
            jsonDecoder.json
                .decodeFromJsonElement(LocationAPIModel.serializer(), it)
        }
        val treatmentId = jsonObject.getOptionalInt("treatment_id")
        // Both list serializers get the whole fact object and choose their own keys within it.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        val measurements = FactMeasurementEntryListSerializer.deserializeFromJsonObject(jsonObject)

        return SyncTrialResponseFactAPIModel(
            id,
            datasetId,
            visitId,
            referenceDimensionId,
            timestamp,
            createdTimestamp,
            historyId,
            isDeleted,
            treatmentId,
            locationModel,
            dimensions,
            measurements
        )
    }

    override fun serialize(
        encoder: Encoder,
        value: SyncTrialResponseFactAPIModel
    ) {
        // Location is written as a JsonElement, so encoders that are not JSON are rejected.
        val jsonEncoder = (encoder as? JsonEncoder) ?: throw SerializationException("This class can be saved only by JSON")
        // toMutableMap returns a new mutable map, so the location entry can be added to it.
        val serializable = serializeToJsonObject(value, jsonEncoder).toMutableMap()
        serializable[LOCATION_KEY] = value.location?.let {
            jsonEncoder.json.encodeToJsonElement(LocationAPIModel.serializer(), it)
        } ?: JsonNull
        jsonEncoder.encodeJsonElement(JsonObject(serializable))
    }
}
