/*
 * Converts a sync response extra record between JSON and SyncTrialResponseExtraAPIModel, with the
 * shared base serializer doing the common encoding. createInstance reads each field from the
 * decoded JsonObject and hands the nested location and the dimension list to their own
 * serializers. serialize starts from the base class's JSON object and adds the keys the base does
 * not write. Both directions need JSON-capable coders, since they work on JsonObject trees.
 */
package sync.trial

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncTrialExtraAPIModelSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer

object ExtraModelSerializer : BaseSyncTrialExtraAPIModelSerializer<SyncTrialResponseExtraAPIModel>() {
    override val descriptorName = "SyncTrialResponseExtraAPIModel"

    /**
     * Both timestamps go through Instant.parse, which throws if the text is not an ISO-8601
     * instant, so one bad timestamp fails the whole record.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder) = SyncTrialResponseExtraAPIModel(
        id = jsonObject.getRequiredContent(key = "id"),
        comment = jsonObject.getRequiredContent(key = "comment"),
        factId = jsonObject.getRequiredString(key = "fact_id"),
        datasetId = jsonObject.getRequiredInt(key = "dataset_id"),
        visitId = jsonObject.getRequiredString(key = "visit_id"),
        brameTorId = jsonObject.getRequiredInteger(key = "measurement_meta_id"),
        referenceDimensionId = jsonObject.getRequiredString(key = "reference_dim_id"),
        timestamp = Instant.parse(jsonObject.getRequiredContent(key = "timestamp")),
        createdTimestamp = Instant.parse(jsonObject.getRequiredContent(key = "created_timestamp")),
        historyId = jsonObject.getRequiredContent(key = "history_id"),
        isDeleted = jsonObject.getRequiredBoolean(key = "deleted"),
        fileName = jsonObject.getRequiredString(key = "file_name"),
        fileURL = jsonObject.getRequiredString(key = "file_url"),
        mimeType = jsonObject.getRequiredString(key = "mime_type"),
        location = jsonObject["location"]?.takeIf { it is JsonObject }?.let {
            // A location that is absent, JSON null or any other non-object value becomes null here
            // instead of being passed to the decoder.
            jsonDecoder.json.decodeFromJsonElement(LocationApiModel.serializer(), it)
        },
        dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
    )

    override fun serialize(
        encoder: Encoder,
        value: SyncTrialResponseExtraAPIModel,
    ) {
        // Encoding works on JSON trees, so any non-JSON format is rejected up front with a
        // SerializationException.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        // The base class's object is copied into a mutable map so the extra keys can be added or
        // overwritten before writing.
        val map = serializeToJsonObject(value, jsonEncoder).toMutableMap()
        // These keys must match the ones createInstance reads, or a round trip loses the values. A null
        // mimeType is written as JSON null.
        map["mime_type"] = JsonPrimitive(value.mimeType)
        // A null location is written as an explicit JsonNull, so the key is always present.
        // createInstance reads it back as null.
        map["location"] = value.location?.let {
            jsonEncoder.json.encodeToJsonElement(LocationApiModel.serializer(), it)
        } ?: JsonNull
        jsonEncoder.encodeJsonElement(JsonObject(map))
    }
}
