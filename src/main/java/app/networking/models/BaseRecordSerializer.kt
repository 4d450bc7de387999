package app.networking.models

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Base of the JSON-only record serializers of the per-trial sync. Subclasses give the serial name,
 * the descriptor and fromJson; the shared keys are written here, the dimensions flat as
 * "dim_<order>" keys beside them.
 */
abstract class BaseRecordSerializer<T : RecordModel> : KSerializer<T> {

    abstract val serialName: String

    /**
     * The decoder is passed too, so that its Json instance can read nested values.
     */
    abstract fun fromJson(jsonObject: JsonObject, jsonDecoder: JsonDecoder): T

    override fun deserialize(decoder: Decoder): T {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("This class can be loaded only by JSON")
        return fromJson(jsonDecoder.decodeJsonElement().jsonObject, jsonDecoder)
    }

    /**
     * Fixed keys first; a dimension key equal to one of them replaces that value.
     */
    open fun toJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(value.id))
        put("dataset_id", JsonPrimitive(value.datasetId))
        put("visit_id", JsonPrimitive(value.visitId))
        put("reference_dim_id", JsonPrimitive(value.referenceDimensionId))
        put("timestamp", jsonEncoder.json.encodeToJsonElement(Instant.serializer(), value.timestamp))
        put("created_timestamp", jsonEncoder.json.encodeToJsonElement(Instant.serializer(), value.createdTimestamp))
        put("history_id", JsonPrimitive(value.historyId))
        put("deleted", JsonPrimitive(value.isDeleted))
        value.dimensions.forEach { dimension ->
            put("dim_${dimension.dimensionOrder}", JsonPrimitive(dimension.name))
        }
    }

    override fun serialize(encoder: Encoder, value: T) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        jsonEncoder.encodeJsonElement(toJsonObject(value, jsonEncoder))
    }
}
