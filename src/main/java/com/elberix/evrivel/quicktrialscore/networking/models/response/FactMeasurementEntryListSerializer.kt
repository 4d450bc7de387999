/*
 * Converts a list of measurement entries to and from one flat JSON object whose keys carry each
 * entry's order number. Writing walks the list and puts one "mes_<order>" key per entry, choosing
 * the value shape from the entry's value subtype and adding unit or file-URL side keys. Reading
 * picks out the main keys, parses the order back from each key, and looks up the side keys by that
 * order to rebuild each entry. Both directions require the JSON encoder or decoder and throw
 * otherwise.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.di.customJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Flattens measurement entries into "mes_<order>" keys, with optional
 * "mes_unit_<order>" and "mes_file_url_<order>" side keys.
 */
internal object FactMeasurementEntryListSerializer : KSerializer<List<FactMeasurementEntryAPIModel>> {

    /**
     * Built anew on each access; it declares one list element named "measurement", while the
     * encoded form is a flat object of numbered keys.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("FactMeasurementEntryList") {
            element("measurement", listSerialDescriptor(FactMeasurementEntryAPIModel.serializer().descriptor))
        }

    /**
     * Each side-key prefix also starts with MEASUREMENT_PATTERN, so any check for main keys must
     * exclude these two first.
     */
    private const val FILE_URL_PATTERN: String = "mes_file_url_"
    private const val MEASUREMENT_PATTERN: String = "mes_"
    private const val UNIT_PATTERN: String = "mes_unit_"

    override fun serialize(encoder: Encoder, value: List<FactMeasurementEntryAPIModel>) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        jsonEncoder.encodeJsonElement(serializeToJsonObject(jsonEncoder, value))
    }

    /**
     * If two entries share an order, both write the same key and the later put replaces the
     * earlier value.
     */
    fun serializeToJsonObject(jsonEncoder: JsonEncoder, value: List<FactMeasurementEntryAPIModel>): JsonObject {
        return buildJsonObject {
            value.forEach { entry ->
                when (entry.value) {
                    is FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel -> {
                        val v = entry.value as FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel
                        // For order 3 with value "12.5" and unit "cm", this yields "mes_3": "12.5"
                        // and "mes_unit_3": "cm"; a null unit writes no unit key at all.
                        put("$MEASUREMENT_PATTERN${entry.order}", JsonPrimitive(v.value))
                        v.unitId?.let { put("$UNIT_PATTERN${entry.order}", JsonPrimitive(it)) }
                    }

                    is FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel -> {
                        val v = entry.value as FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel
                        // On reading, the presence of a non-null file-URL key under the same order
                        // is what marks the entry as a picture.
                        put("$MEASUREMENT_PATTERN${entry.order}", JsonPrimitive(v.fileName))
                        put("$FILE_URL_PATTERN${entry.order}", JsonPrimitive(v.fileURL))
                    }

                    is FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel -> {
                        val v = entry.value as FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel
                        // Stored as a JSON array using the encoder's own Json settings; reading
                        // turns any array back into a multi-picture value.
                        put(
                            "$MEASUREMENT_PATTERN${entry.order}",
                            jsonEncoder.json.encodeToJsonElement(
                                ListSerializer(MultiPictureValueAPIModel.serializer()),
                                v.value
                            )
                        )
                    }

                    is FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel -> {
                        val v = entry.value as FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel
                        // Stored as a nested object, which reading treats as geometry.
                        put(
                            "$MEASUREMENT_PATTERN${entry.order}",
                            jsonEncoder.json.encodeToJsonElement(
                                FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel.serializer(),
                                v
                            )
                        )
                    }

                    // An explicit null is a JSON primitive, so it comes back as a simple value
                    // with null content rather than being dropped.
                    null -> {
                        put("$MEASUREMENT_PATTERN${entry.order}", JsonNull)
                    }
                }
            }
        }
    }

    override fun deserialize(decoder: Decoder): List<FactMeasurementEntryAPIModel> {
        (decoder as? JsonDecoder)?.let {
            // jsonObject throws IllegalArgumentException when the top-level element is not an
            // object.
            return deserializeFromJsonObject(it.decodeJsonElement().jsonObject)
        } ?: throw SerializationException("This class can be loaded only by JSON")
    }

    fun deserializeFromJsonObject(jsonObject: JsonObject): List<FactMeasurementEntryAPIModel> {
        // Entries come out in the object's key order, not sorted by their order number.
        return jsonObject
            .filter {
                // Keeps only main keys, so "mes_2" passes while "mes_unit_2" and "mes_file_url_2"
                // are skipped.
                it.key.startsWith(MEASUREMENT_PATTERN) &&
                        !it.key.startsWith(FILE_URL_PATTERN) &&
                        !it.key.startsWith(UNIT_PATTERN)
            }
            .map { entry ->
                val key = entry.key
                val element = entry.value
                // "mes_7" gives 7; a non-numeric suffix such as "mes_x", or a bare "mes_", makes
                // toInt throw NumberFormatException.
                val order = key.substringAfter(MEASUREMENT_PATTERN).toInt()
                // A JSON null under the file-URL key counts as absent; an array or object there
                // makes jsonPrimitive throw.
                val fileURLValue = jsonObject["$FILE_URL_PATTERN$order"]?.jsonPrimitive?.takeIf { it !is JsonNull }?.content
                // The picture check runs before the element's shape is inspected; a non-primitive
                // main value here makes element.jsonPrimitive throw.
                fileURLValue?.let {
                    FactMeasurementEntryAPIModel(
                        order,
                        FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel(
                            element.jsonPrimitive.takeIf { it !is JsonNull }?.content,
                            fileURLValue
                        )
                    )
                } ?: when (element) {
                    is JsonPrimitive ->
                        FactMeasurementEntryAPIModel(
                            order,
                            FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(
                                element.jsonPrimitive.takeIf { it !is JsonNull }?.content,
                                jsonObject["$UNIT_PATTERN$order"]?.jsonPrimitive?.takeIf { it !is JsonNull }?.content
                            )
                        )

                    is JsonArray -> {
                        // Decodes with the shared customJson instead of the decoder's own Json,
                        // and rewraps any failure as a SerializationException that includes the
                        // offending element.
                        runCatching {
                            FactMeasurementEntryAPIModel(
                                order,
                                FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(
                                    customJson.decodeFromJsonElement(
                                        ListSerializer(MultiPictureValueAPIModel.serializer()),
                                        element
                                    )
                                )
                            )
                        }.getOrElse { throw SerializationException("Unable to parse multi-picture value from $element", it) }
                    }

                    is JsonObject -> {
                        // Any object under a main key is decoded as geometry; a mismatched shape
                        // surfaces as that serializer's own exception.
                        FactMeasurementEntryAPIModel(
                            order,
                            customJson.decodeFromJsonElement(
                                FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel.serializer(),
                                element
                            )
                        )
                    }

                    else -> throw SerializationException("Unknown value type!")
                }
            }
    }
}
