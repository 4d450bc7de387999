/*
 * Converts a sync-request fact-log entry to and from a JSON object. The inherited base serializer
 * supplies the shared fact fields. Decoding reads each field by its snake_case key and builds the
 * data class in one step. Encoding takes the base serializer's object for the shared fields and
 * then writes the five log-only keys on top. Both directions require kotlinx JSON, not another
 * format.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncTrialFactAPIModelSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.deserializeFromJsonObject
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only the five keys below are handled here; the other keys are read in createInstance or written
 * by serializeToJsonObject.
 */
object SyncTrialRequestFactLogAPIModelSerializer : BaseSyncTrialFactAPIModelSerializer<SyncTrialRequestFactLogAPIModel>() {

    private const val LOCATION_KEY = "location"
    private const val USER_EMAIL_KEY = "user_email"
    private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"
    private const val SOURCE_ID_KEY = "source_id"
    private const val VERSION_KEY = "version"

    override val descriptorName: String = "SyncDataRequestFactAPIModel"

    /**
     * Decoding reads the shared keys directly as well. Instant.parse expects ISO-8601 text and
     * throws on anything else. A location that is absent or JSON null becomes null. An absent
     * updated_attrs becomes an empty list, and each array element is read by its primitive
     * content.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialRequestFactLogAPIModel =
        SyncTrialRequestFactLogAPIModel(
            id = jsonObject.getString("id"),
            datasetId = jsonObject.getInt("dataset_id"),
            visitId = jsonObject.getOptionalString("visit_id"),
            referenceDimensionId = jsonObject.getOptionalString("reference_dim_id"),
            timestamp = Instant.parse(jsonObject.getString("timestamp")),
            createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp")),
            historyId = jsonObject.getOptionalString("history_id"),
            isDeleted = jsonObject.getBoolean("deleted"),
            treatmentId = jsonObject.getOptionalInt("treatment_id"),
            location = jsonObject[LOCATION_KEY]?.takeIf { it !is JsonNull }?.jsonObject?.let { LocationAPIModel.serializer().deserializeFromJsonObject(it) },
            dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
            measurements = FactMeasurementEntryListSerializer.deserializeFromJsonObject(jsonObject),
            userEmail = jsonObject.getString(USER_EMAIL_KEY),
            updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            sourceId = jsonObject.getString(SOURCE_ID_KEY),
            version = jsonObject.getInt(VERSION_KEY)
        )

    /**
     * Writing the extra keys after copying the base map means they replace any same-named entries
     * the base produced.
     */
    override fun serialize(encoder: Encoder, value: SyncTrialRequestFactLogAPIModel) {
        // Non-JSON encoders are rejected because the output is assembled as a JsonElement tree.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        // The copy is mutable so that keys can be added before the object is frozen again at the
        // end.
        val json = serializeToJsonObject(value, jsonEncoder).toMutableMap()
        json[USER_EMAIL_KEY] = JsonPrimitive(value.userEmail)
        // This is always written, even when empty, so createInstance never falls back to its
        // missing-key default on a round trip.
        json[UPDATED_ATTRIBUTES_KEY] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location is written as an explicit JSON null, which createInstance reads back as
        // null. The location is encoded with the encoder's own Json instance, so the same
        // configuration applies.
        json[LOCATION_KEY] = value.location?.let{ jsonEncoder.json.encodeToJsonElement(LocationAPIModel.serializer(), it) } ?: JsonNull
        json[SOURCE_ID_KEY] = JsonPrimitive(value.sourceId)
        // This is written as a JSON number, so a version of 3 appears as 3 rather than "3".
        json[VERSION_KEY] = JsonPrimitive(value.version)
        jsonEncoder.encodeJsonElement(JsonObject(json))
    }
}
