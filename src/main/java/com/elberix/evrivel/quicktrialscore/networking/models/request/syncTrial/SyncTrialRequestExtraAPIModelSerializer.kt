/*
 * Converts the extra payload of a sync-trial request between JSON and
 * SyncTrialRequestExtraAPIModel, and only for the JSON format. createInstance builds the model
 * from an already-parsed JsonObject. It reads each field with the shared getter helpers, parses
 * the two timestamps with Instant.parse, and hands dimensions and location to their own
 * serializers. serialize starts from the object produced by the base class's serializeToJsonObject
 * and then sets four keys itself before writing the result.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncTrialExtraAPIModelSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.deserializeFromJsonObject

import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.descriptors.listSerialDescriptor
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

object SyncTrialRequestExtraAPIModelSerializer : BaseSyncTrialExtraAPIModelSerializer<SyncTrialRequestExtraAPIModel>() {
    override val descriptorName = "SyncDataExtraAPIModel"
    private const val FACT_RANKING_ID = "fact_ranking_id"
    private const val USER_EMAIL_KEY = "user_email"
    private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"
    private const val LOCATION_KEY = "location"

    /**
     * Because this is a getter, a new descriptor is built on every access rather than kept.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            element<String>("id")
            element<String>("dataset_id")
            element<String?>("visit_id")
            element<String?>("reference_dim_id")
            element<Instant>("timestamp")
            element<Instant>("created_timestamp")
            element<String>("history_id")
            element<Boolean>("deleted")
            element<String>("comment")
            element<String?>("file_name")
            element<String>(USER_EMAIL_KEY)
            element("updated_attrs", listSerialDescriptor<String>())
            // isOptional = false marks the location key as always present, and serialize keeps to
            // that by writing JsonNull when the model has no location.
            element(LOCATION_KEY, LocationAPIModel.serializer().descriptor, isOptional = false)
            element<Int?>("measurement_meta_id")
            element("dimensions", listSerialDescriptor<FactDimensionEntryAPIModel>())
        }

    /**
     * Timestamps arrive as strings and go through Instant.parse, which throws on text it cannot
     * read. Dimensions are read by FactDimensionEntryListSerializer from the same whole object
     * rather than from a single key.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialRequestExtraAPIModel {
        // If updated_attrs is missing, the result is an empty list. Otherwise each element's
        // content is taken as text, so a number 5 becomes "5". A missing or JsonNull location
        // gives null, and any other location value must be a JSON object.
        return SyncTrialRequestExtraAPIModel(
            id = jsonObject.getString("id"),
            datasetId = jsonObject.getInt("dataset_id"),
            visitId = jsonObject.getOptionalString("visit_id"),
            referenceDimensionId = jsonObject.getOptionalString("reference_dim_id"),
            timestamp = Instant.parse(jsonObject.getString("timestamp")),
            createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp")),
            historyId = jsonObject.getOptionalString("history_id"),
            isDeleted = jsonObject.getBoolean("deleted"),
            comment = jsonObject.getString("comment"),
            fileName = jsonObject.getOptionalString("file_name"),
            fileURL = jsonObject.getOptionalString("file_url"),
            factId = jsonObject.getOptionalString("fact_id"),
            userEmail = jsonObject.getString("user_email"),
            updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            brameTorId = jsonObject.getOptionalInt("measurement_meta_id"),
            dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
            location = jsonObject[LOCATION_KEY]?.takeIf { it !is JsonNull }?.jsonObject?.let { jsonElement -> LocationAPIModel.serializer().deserializeFromJsonObject(jsonElement) }
        )
    }

    override fun serialize(encoder: Encoder, value: SyncTrialRequestExtraAPIModel) {
        // The JsonEncoder check is needed for encodeJsonElement and encoder.json below, so any
        // other format fails at once.
        if (encoder !is JsonEncoder)
            throw SerializationException("This class can be saved only by JSON")

        // The base output is copied into a mutable map so that the assignments below can add keys
        // or replace what the base wrote, with the later value winning.
        val jsonElement = serializeToJsonObject(value, encoder).toMutableMap()

        jsonElement[USER_EMAIL_KEY] = JsonPrimitive(value.userEmail)
        // Each attribute is written as a JSON string, so a list of "a" and "b" becomes ["a","b"]
        // and an empty list becomes [].
        jsonElement[UPDATED_ATTRIBUTES_KEY] = JsonArray(value.updatedAttributes.map(::JsonPrimitive))
        // A missing location is written as an explicit null instead of leaving the key out.
        jsonElement[LOCATION_KEY] = value.location?.let { locationObject ->
            encoder.json.encodeToJsonElement(LocationAPIModel.serializer(), locationObject)
        } ?: JsonNull
        // Requests always send an explicit null ranking id
        jsonElement[FACT_RANKING_ID] = JsonNull

        // The merged map is emitted as one JSON object, so it replaces field-by-field encoding
        // entirely.
        encoder.encodeJsonElement(JsonObject(jsonElement))
    }

}
