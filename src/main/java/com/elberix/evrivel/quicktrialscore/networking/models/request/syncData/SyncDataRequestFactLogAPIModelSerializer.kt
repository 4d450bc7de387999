/*
 * Converts fact-log sync records between JSON objects and SyncDataRequestFactLogAPIModel, building
 * on BaseSyncDataFactAPIModelSerializer. Reading goes through createInstance, which takes each
 * field from one JsonObject. It hands that same object to the dimension and measurement list
 * serializers, and reads the nested location through the location serializer's
 * deserializeFromJsonObject extension. Writing goes through serialize: the base class builds the
 * shared fact fields first, and the fact-log keys are then added on top. Both directions work only
 * with JSON.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncDataFactAPIModelSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SyncDataRequestFactLogAPIModelSerializer :
    BaseSyncDataFactAPIModelSerializer<SyncDataRequestFactLogAPIModel>() {

    override val descriptorName: String
        get() = "SyncDataRequestFactAPIModel"

    /**
     * These are the keys this serializer owns. serialize writes each of them after the base
     * fields, and createInstance reads the same names back.
     */
    private const val USER_EMAIL_KEY = "user_email"
    private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"
    private const val LOCATION_KEY = "location"
    private const val SOURCE_ID_KEY = "source_id"
    private const val VERSION_KEY = "version"

    override fun createInstance(jsonObject: JsonObject): SyncDataRequestFactLogAPIModel {
        val id = jsonObject.getString("id")
        val datasetId = jsonObject.getString("dataset_id")
        val visitId = jsonObject.getOptionalString("visit_id")
        val referenceDimId = jsonObject.getOptionalString("reference_dim_id")
        // Both timestamps must be ISO-8601 instant strings. Instant.parse throws on any other
        // text, so one malformed timestamp fails the whole record.
        val timestamp = Instant.parse(jsonObject.getString("timestamp"))
        val createdAt = Instant.parse(jsonObject.getString("created_timestamp"))
        val historyId = jsonObject.getOptionalString("history_id")
        val deleted = jsonObject.getBoolean("deleted")
        val treatmentId = jsonObject.getOptionalInt("treatment_id")
        // A missing key or a JSON null gives no location. Any other value is read as a JSON object.
        val location = jsonObject[LOCATION_KEY]?.takeIf { it !is JsonNull }?.jsonObject?.let { locationJsonObject ->
            SyncDataRequestLocationAPIModel.serializer().deserializeFromJsonObject(locationJsonObject)
        }
        // Both list serializers read from the whole fact object rather than from one key, so their
        // entries sit at the top level beside the fields read above.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        val measurements = FactMeasurementEntryListSerializer.deserializeFromJsonObject(jsonObject)
        val userEmail = jsonObject.getString(USER_EMAIL_KEY)
        // Only a missing key gives an empty list. A JSON null or any other non-array value makes
        // jsonArray throw. Each element must be a primitive, and its text content is kept, so a
        // number 3 becomes "3".
        val updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map {
            it.jsonPrimitive.content
        } ?: emptyList()
        val sourceId = jsonObject.getString(SOURCE_ID_KEY)
        val version = jsonObject.getInt(VERSION_KEY)
        return SyncDataRequestFactLogAPIModel(
            id = id,
            datasetId = datasetId,
            visitId = visitId,
            referenceDimensionId = referenceDimId,
            timestamp = timestamp,
            createdTimestamp = createdAt,
            historyId = historyId,
            isDeleted = deleted,
            treatmentId = treatmentId,
            location = location,
            dimensions = dimensions,
            measurements = measurements,
            userEmail = userEmail,
            updatedAttributes = updatedAttributes,
            sourceId = sourceId,
            version = version,
        )
    }

    override fun serialize(encoder: Encoder, value: SyncDataRequestFactLogAPIModel) {
        // The output is assembled as a JsonElement, so any encoder that is not a JsonEncoder is
        // rejected here.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        // The base fields are copied into a mutable map so the fact-log keys can be added. Setting
        // a key the base already wrote replaces its value.
        val factJsonObject = serializeToJsonObject(value, jsonEncoder).toMutableMap()

        factJsonObject[USER_EMAIL_KEY] = JsonPrimitive(value.userEmail)

        factJsonObject[UPDATED_ATTRIBUTES_KEY] =
            JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })

        // An absent location is written as an explicit JSON null, so the key is always present,
        // and createInstance reads that null back as no location.
        factJsonObject[LOCATION_KEY] = value.location?.let { location ->
            jsonEncoder.json.encodeToJsonElement(SyncDataRequestLocationAPIModel.serializer(), location)
        } ?: JsonNull

        factJsonObject[SOURCE_ID_KEY] = JsonPrimitive(value.sourceId)
        factJsonObject[VERSION_KEY] = JsonPrimitive(value.version)

        jsonEncoder.encodeJsonElement(JsonObject(factJsonObject))
    }
}
