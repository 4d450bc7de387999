/*
 * Converts sync-request facts between model objects and JSON, and rejects any encoder that is not
 * JSON. Writing takes the object built by the shared base serializer and adds the three
 * request-only keys. Reading goes through createInstance, which pulls each field by its snake_case
 * key and hands dimensions, measurements and location to their own serializers.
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

public object SyncTrialRequestFactAPIModelSerializer :
    BaseSyncTrialFactAPIModelSerializer<SyncTrialRequestFactAPIModel>() {

    override val descriptorName = "SyncTrialRequestFactAPIModel"

    /**
     * These keys are used only for the request-only fields, while the shared fields use keys
     * written literally in createInstance.
     */
    private const val LOCATION_KEY = "location"
    private const val USER_EMAIL_KEY = "user_email"
    private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"

    override fun serialize(encoder: Encoder, value: SyncTrialRequestFactAPIModel) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        // The base map is copied so these puts land after the base fields, and a key the base
        // already wrote would be overwritten here.
        val jsonElement = JsonObject(serializeToJsonObject(value, jsonEncoder).toMutableMap().apply {
            // A null email becomes JsonNull, so the key is always present, and createInstance maps
            // JsonNull back to null.
            put(USER_EMAIL_KEY, JsonPrimitive(value.userEmail))
            // Each attribute name becomes a JSON string, so listOf("notes", "treatment_id") is
            // written as "updated_attrs": ["notes", "treatment_id"].
            put(UPDATED_ATTRIBUTES_KEY, JsonArray(value.updatedAttributes.map(::JsonPrimitive)))
            // Location is encoded with its generated serializer through the same Json instance, so
            // that instance's settings apply, and a null location is written as an explicit
            // JsonNull.
            put(LOCATION_KEY, value.location?.let { jsonEncoder.json.encodeToJsonElement(LocationAPIModel.serializer(), it) } ?: JsonNull)
        })
        jsonEncoder.encodeJsonElement(jsonElement)
    }

    /**
     * Timestamps must be ISO-8601 strings, because a malformed value makes Instant.parse throw. A
     * missing or JsonNull location yields null, and a missing updated_attrs key yields an empty
     * list. Its items are read by content, so a numeric entry 5 comes back as "5".
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialRequestFactAPIModel = SyncTrialRequestFactAPIModel(
        id = jsonObject.getString("id"),
        datasetId = jsonObject.getInt("dataset_id"),
        visitId = jsonObject.getOptionalString("visit_id"),
        referenceDimensionId = jsonObject.getOptionalString("reference_dim_id"),
        timestamp = jsonObject.getString("timestamp").let(Instant::parse),
        createdTimestamp = jsonObject.getString("created_timestamp").let(Instant::parse),
        historyId = jsonObject.getOptionalString("history_id"),
        isDeleted = jsonObject.getBoolean("deleted"),
        treatmentId = jsonObject.getOptionalInt("treatment_id"),
        location = jsonObject[LOCATION_KEY]
            ?.takeIf { it !is JsonNull }
            ?.jsonObject
            ?.let { LocationAPIModel.serializer().deserializeFromJsonObject(it) },
        dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
        measurements = FactMeasurementEntryListSerializer.deserializeFromJsonObject(jsonObject),
        userEmail = if (jsonObject[USER_EMAIL_KEY] is JsonNull) null else jsonObject.getString(USER_EMAIL_KEY),
        updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    )
}
