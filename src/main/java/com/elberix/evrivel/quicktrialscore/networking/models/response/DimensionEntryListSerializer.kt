/*
 * Maps a list of DimensionEntryRepresentation to and from a flat JSON object whose keys embed the
 * meta id, for example "dim_3_id": "abc". The KSerializer methods work only with JSON encoders and
 * decoders and throw otherwise. serializeToJsonObject and deserializeFromJsonObject do the same
 * conversion directly on a JsonObject, and deserialize repeats the key parsing of
 * deserializeFromJsonObject.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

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

object DimensionEntryListSerializer : KSerializer<List<DimensionEntryRepresentation>> {
    // Entries are stored as flat keys of the form "dim_<metaId>_id"
    private const val PATTERN = "dim_"
    private const val ID_SUFFIX = "_id"
    /**
     * This declares one "dimension" list element, but the actual encoding writes flat "dim_…_id"
     * keys instead of that element.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("DimensionEntryList") {
            element("dimension", listSerialDescriptor<DimensionEntryRepresentation>())
        }

    override fun deserialize(decoder: Decoder): List<DimensionEntryRepresentation> {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("This class can be loaded only by JSON")
        val obj = jsonDecoder.decodeJsonElement().jsonObject
        // Keys that do not start with "dim_" are ignored. For "dim_12_id", substringAfter gives
        // "12_id" and substringBefore gives "12", so the meta id is 12. A key "dim_7" has no
        // suffix and still yields 7, while "dim_x_id" throws NumberFormatException. The value must
        // be a JSON primitive, and a number 5 becomes the string "5".
        return obj.filterKeys { it.startsWith(PATTERN) }.map { (key, value) ->
            DimensionEntryRepresentation(
                dimensionMetaId = key.substringAfter(PATTERN).substringBefore(ID_SUFFIX).toInt(),
                dimensionId = value.jsonPrimitive.content
            )
        }
    }

    override fun serialize(encoder: Encoder, value: List<DimensionEntryRepresentation>) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        jsonEncoder.encodeJsonElement(serializeToJsonObject(value))
    }

    fun serializeToJsonObject(value: List<DimensionEntryRepresentation>): JsonObject {
        return buildJsonObject {
            value.forEach {
                // Entries that share a meta id produce the same key, so the later entry replaces
                // the earlier one.
                put(PATTERN + it.dimensionMetaId + ID_SUFFIX, JsonPrimitive(it.dimensionId))
            }
        }
    }

    fun deserializeFromJsonObject(jsonObject: JsonObject): List<DimensionEntryRepresentation> {
        return jsonObject.filterKeys { it.startsWith(PATTERN) }.map { (key, value) ->
            DimensionEntryRepresentation(
                dimensionMetaId = key.substringAfter(PATTERN).substringBefore(ID_SUFFIX).toInt(),
                dimensionId = value.jsonPrimitive.content
            )
        }
    }
}
