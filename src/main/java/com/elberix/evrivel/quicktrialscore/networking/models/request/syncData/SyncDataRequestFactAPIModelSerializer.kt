/*
 * Converts a sync-request fact between its JSON object form and SyncDataRequestFactAPIModel.
 * Reading parses the fields shared with other facts, plus the user email, updated attribute names
 * and optional location, into one model. Writing takes the base class's JSON object for the shared
 * fields and adds those three keys before emitting it. Both directions use the same key constants,
 * so renaming a key here keeps them symmetric.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SyncDataRequestFactAPIModelSerializer :
    BaseSyncDataFactAPIModelSerializer<SyncDataRequestFactAPIModel>() {

    override val descriptorName: String = "SyncDataRequestFactAPIModel"

    /**
     * Keys for the fields specific to a request fact. createInstance reads them and serialize
     * writes them, so changing one changes both directions.
     */
    private const val USER_EMAIL_KEY = "user_email"
    private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"
    private const val LOCATION_KEY = "location"

    override fun createInstance(jsonObject: JsonObject): SyncDataRequestFactAPIModel {
        val id = jsonObject.getString("id")
        val datasetId = jsonObject.getString("dataset_id")
        val visitId = jsonObject.getOptionalString("visit_id")
        val referenceDimensionId = jsonObject.getOptionalString("reference_dim_id")
        // Instant.parse expects an ISO-8601 instant string and throws on any other text, so one
        // malformed timestamp fails the whole fact.
        val timestamp = Instant.parse(jsonObject.getString("timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp"))
        val historyId = jsonObject.getOptionalString("history_id")
        val isDeleted = jsonObject.getBoolean("deleted")
        val treatmentId = jsonObject.getOptionalInt("treatment_id")
        // If the key is missing or JSON null, location is null. Otherwise, it must be a JSON object.
        val location = jsonObject[LOCATION_KEY]?.takeIf { it !is JsonNull }?.jsonObject?.let { locationObject: JsonObject ->
            SyncDataRequestLocationAPIModel.serializer().deserializeFromJsonObject(locationObject)
        }

        // The dimension and measurement lists are read by their own serializers from this same
        // top-level object, not from a nested value.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)

        val measurements = FactMeasurementEntryListSerializer.deserializeFromJsonObject(jsonObject)

        val userEmail = jsonObject.getString(USER_EMAIL_KEY)

        // A missing key gives an empty list. A present value that is not an array, including JSON
        // null, makes jsonArray throw. Each element's content is its unquoted text, so ["name", 3]
        // becomes listOf("name", "3").
        val updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map { attribute: JsonElement ->
            attribute.jsonPrimitive.content
        } ?: emptyList()

        return SyncDataRequestFactAPIModel(
            id = id,
            datasetId = datasetId,
            visitId = visitId,
            referenceDimensionId = referenceDimensionId,
            timestamp = timestamp,
            createdTimestamp = createdTimestamp,
            historyId = historyId,
            isDeleted = isDeleted,
            treatmentId = treatmentId,
            location = location,
            dimensions = dimensions,
            measurements = measurements,
            updatedAttributes = updatedAttributes,
            userEmail = userEmail
        )
    }

    override fun serialize(encoder: Encoder, value: SyncDataRequestFactAPIModel) {

        // Only JSON encoders are accepted, because the output is assembled as a JsonObject and
        // written with encodeJsonElement.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        val values = serializeToJsonObject(value, jsonEncoder).toMutableMap()

        // These keys are set after the base map is copied, so they replace any same-named entries
        // it produced.
        values[USER_EMAIL_KEY] = JsonPrimitive(value.userEmail)

        values[UPDATED_ATTRIBUTES_KEY] = JsonArray(value.updatedAttributes.map { attribute ->
            JsonPrimitive(attribute)
        })

        // An absent location is written as JSON null rather than left out, so the key is always
        // present. createInstance reads that null back as a null location.
        values[LOCATION_KEY] = value.location?.let { locationValue: SyncDataRequestLocationAPIModel ->
            jsonEncoder.json.encodeToJsonElement<SyncDataRequestLocationAPIModel>(
                serializer = SyncDataRequestLocationAPIModel.serializer(),
                value = locationValue
            )
        } ?: JsonNull

        jsonEncoder.encodeJsonElement(JsonObject(values))
    }
}
