package networking.models.response

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds a plot's dimensions as flat "dim_<metaId>_id" keys of one JSON object, so it works only
 * with Json encoders and decoders.
 */
object DimensionsSerializer : KSerializer<List<ApiDimensionId>> {
    private const val PATTERN = "dim_"
    private const val ID_SUFFIX = "_id"

    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("DimensionIdList") {
            element("dimension", listSerialDescriptor(ApiDimensionId.serializer().descriptor))
        }

    override fun deserialize(decoder: Decoder): List<ApiDimensionId> {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("This class can be loaded only by JSON")
        return fromJson(jsonDecoder.decodeJsonElement().jsonObject)
    }

    override fun serialize(encoder: Encoder, value: List<ApiDimensionId>) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        jsonEncoder.encodeJsonElement(toJson(value))
    }

    /**
     * "dim_12_id": "x" gives meta id 12 and element id "x"; keys without the prefix are skipped.
     */
    fun fromJson(jsonObject: JsonObject): List<ApiDimensionId> =
        jsonObject.filterKeys { it.startsWith(PATTERN) }.map { (key, value) ->
            ApiDimensionId(
                dimensionId = key.substringAfter(PATTERN).substringBefore(ID_SUFFIX).toInt(),
                dimensionElementId = value.jsonPrimitive.content
            )
        }

    /**
     * A repeated meta id overwrites the earlier key, so only the last entry survives.
     */
    fun toJson(value: List<ApiDimensionId>): JsonObject = buildJsonObject {
        value.forEach {
            put(PATTERN + it.dimensionId + ID_SUFFIX, JsonPrimitive(it.dimensionElementId))
        }
    }
}
