/*
 * Converts a sync trial log extra between its model and a JSON object, and works only with JSON
 * encoders and decoders. createInstance receives an already-parsed JsonObject. It reads each key
 * with the shared getters, parses the timestamps as Instants, and hands dimensions and location to
 * their own serializers. serialize starts from the base class's JSON object for the value, writes
 * the log-specific keys over it, and emits the merged result. The descriptor declares the expected
 * keys, but reading and writing work on JsonObject directly rather than decoding element by
 * element.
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
import kotlinx.serialization.ExperimentalSerializationApi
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

object SyncTrialRequestExtraLogAPIModelSerializer :
    BaseSyncTrialExtraAPIModelSerializer<SyncTrialRequestExtraLogAPIModel>() {

    override val descriptorName: String = "SyncDataExtraAPIModel"

    /**
     * descriptor is a computed getter, so each access builds a new descriptor instead of reusing a
     * cached one.
     */
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            element<String>("id")
            element<String>("dataset_id")
            element<String?>("visit_id")
            element<String?>("reference_dim_id")
            element<Instant>("timestamp")
            element<Instant>("created_timestamp")
            element<String?>("history_id")
            element<Boolean>("deleted")
            element<String>("comment")
            element<String?>("file_name")
            element<String?>("file_url")
            element<String>("user_email")
            element<List<String>>("updated_attrs")
            element<LocationAPIModel>("location")
            element<String>("source_id")
            element<Int>("version")
            element<Int?>("measurement_meta_id")
            // dimensions has no reified element call, so its list descriptor is built from the
            // entry model's own serializer descriptor.
            element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
        }

    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialRequestExtraLogAPIModel {
        val id = jsonObject.getString("id")
        val observationId = jsonObject.getInt("dataset_id")
        val visitId = jsonObject.getOptionalString("visit_id")
        val referenceDimId = jsonObject.getOptionalString("reference_dim_id")
        // Both timestamps must be ISO-8601 strings, and a malformed value makes Instant.parse
        // throw, which fails the whole decode.
        val timestamp = Instant.parse(jsonObject.getString("timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp"))
        val historyId = jsonObject.getOptionalString("history_id")
        val isDeleted = jsonObject.getBoolean("deleted")
        val comment = jsonObject.getString("comment")
        val fileName = jsonObject.getOptionalString("file_name")
        val fileUrl = jsonObject.getOptionalString("file_url")
        val factRankingId = jsonObject.getOptionalString("fact_id")
        val userEmail = jsonObject.getString("user_email")
        // A missing updated_attrs key yields an empty list. Each element is read as primitive
        // content, so a JSON number 3 becomes the string "3", and an object or array element
        // throws.
        val updatedAttributes = jsonObject["updated_attrs"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        val brameTorId = jsonObject.getOptionalInt("measurement_meta_id")

        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)

        val locationJsonElement = jsonObject["location"]
        // location is null when the key is absent or explicitly JSON null, and any other
        // non-object value makes jsonObject throw.
        val location = locationJsonElement?.takeIf { it !is JsonNull }?.jsonObject?.let { LocationAPIModel.serializer().deserializeFromJsonObject(it) }
        val sourceId = jsonObject.getString("source_id")
        val version = jsonObject.getInt("version")

        // Arguments are passed by position, so this order must match the model constructor's
        // parameter order. That order differs from the read order above: brameTorId comes before
        // updatedAttributes, and userEmail comes after it.
        return SyncTrialRequestExtraLogAPIModel(
            id,
            observationId,
            visitId,
            referenceDimId,
            timestamp,
            createdTimestamp,
            historyId,
            isDeleted,
            comment,
            fileName,
            fileUrl,
            factRankingId,
            brameTorId,
            updatedAttributes,
            userEmail,
            dimensions,
            location,
            sourceId,
            version
        )
    }

    override fun serialize(encoder: Encoder, value: SyncTrialRequestExtraLogAPIModel) {
        // Only JSON encoding is supported, so any other format fails here before anything is
        // written.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        // The base map is built first so the puts below replace any same-named keys it holds,
        // rather than being replaced by them.
        val jsonContentMap = this.serializeToJsonObject(value, jsonEncoder).toMutableMap()
        jsonContentMap["user_email"] = JsonPrimitive(value.userEmail)
        jsonContentMap["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location is written as explicit JSON null rather than omitted, which
        // createInstance accepts back as a null location.
        jsonContentMap["location"] = value.location?.let {
            jsonEncoder.json.encodeToJsonElement(LocationAPIModel.serializer(), it)
        } ?: JsonNull
        jsonContentMap["source_id"] = JsonPrimitive(value.sourceId)
        jsonContentMap["version"] = JsonPrimitive(value.version)
        // fact_ranking_id is always sent as JSON null, whatever the value holds.
        jsonContentMap["fact_ranking_id"] = JsonNull
        // The merged map goes out as a single JSON object through the encoder.
        jsonEncoder.encodeJsonElement(JsonObject(jsonContentMap))
    }
}
