/*
 * Converts between a flat JSON object keyed "dim_" plus an order number and a list of
 * FactDimensionEntryAPIModel. Decoding keeps only keys with that prefix, takes the suffix as the
 * order, and takes the value's text as the id, or null for JSON null; other keys are dropped.
 * Encoding writes each entry back under its "dim_<order>" key. The two public helpers do the same
 * conversion directly on a JsonObject.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object FactDimensionEntryListSerializer: KSerializer<List<FactDimensionEntryAPIModel>> {
    /**
     * Key prefix: for example, "dim_3": "abc" decodes to order 3 and dimensionId "abc".
     */
    private const val PATTERN = "dim_"

    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("FactDimensionEntryList") {
            element("dimension", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
        }

    override fun deserialize(decoder: Decoder): List<FactDimensionEntryAPIModel> =
        decoder.let {
            // Decoding needs the JSON element tree, so any other format is rejected.
            if (it !is JsonDecoder) throw SerializationException("This class can be loaded only by JSON")

            // A suffix that is not an integer, such as "dim_" or "dim_x", makes toInt throw. An
            // object or array value makes jsonPrimitive throw.
            it.decodeJsonElement().jsonObject.filter { entry ->
                entry.key.startsWith(PATTERN)
            }.map { entry ->
                FactDimensionEntryAPIModel(
                    entry.key.substringAfter(PATTERN).toInt(),
                    if (entry.value is JsonNull) null else entry.value.jsonPrimitive.content
                )
            }
        }

    override fun serialize(encoder: Encoder, value: List<FactDimensionEntryAPIModel>) {
        if (encoder !is JsonEncoder) throw SerializationException("This class can be saved only by JSON")
        encoder.encodeJsonElement(serializeToJsonObject(value))
    }

    fun serializeToJsonObject(value: List<FactDimensionEntryAPIModel>) = buildJsonObject {
        for (item in value) {
            // A null id becomes JsonNull, so it decodes back to null. Entries with the same order
            // share a key, and the last one wins.
            put("$PATTERN${item.order}", JsonPrimitive(item.dimensionId))
        }
    }

    /**
     * Decodes the same way as deserialize, for callers that already hold a JsonObject.
     */
    fun deserializeFromJsonObject(jsonObject: JsonObject) =
        jsonObject.filterKeys { it.startsWith(PATTERN) }
            .map { entry ->
                FactDimensionEntryAPIModel(
                    entry.key.substringAfter(PATTERN).toInt(),
                    if (entry.value is JsonNull) null else entry.value.jsonPrimitive.content
                )
            }
}
