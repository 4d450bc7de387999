/*
 * Converts between a flat JSON object of numbered measurement keys and a list of FactAttributeDto.
 * On reading, deserialize hands the decoded object to parseMeasurements, which picks each
 * "mes_<n>" key, looks up its optional "mes_file_url_<n>" and "mes_unit_<n>" companions, and
 * chooses a value model from the JSON shape. On writing, serialize calls toJsonObject, which emits
 * the same key scheme from each entry's model type. Both directions work only with kotlinx JSON,
 * not other formats.
 */
package networking.models.response

import app.di.getAppJson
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSinglePictureValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel

object MeasurementListSerializer: KSerializer<List<FactAttributeDto>> {
    /**
     * The descriptor names one list element, but the wire form is a flat object built by hand, so
     * the descriptor is not used to walk fields here.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("FactMeasurementEntryList") {
            element("measurement", listSerialDescriptor(
                FactAttributeDto.serializer().descriptor))
        }

    override fun deserialize(decoder: Decoder): List<FactAttributeDto> {
        // Parsing needs the whole payload as a JSON tree, so any non-JSON decoder is rejected.
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("This class can be loaded only by JSON")
        // jsonObject throws if the payload is an array or primitive rather than an object.
        return parseMeasurements(jsonDecoder.decodeJsonElement().jsonObject)
    }

    fun parseMeasurements(jsonObject: JsonObject): List<FactAttributeDto> {
        // Companion keys share the "mes_" prefix, so they are excluded here and read only as
        // lookups; of "mes_3", "mes_unit_3" and "mes_file_url_3", only "mes_3" survives.
        val measurements = jsonObject.filter {
            it.key.startsWith("mes_") &&
                    !it.key.startsWith("mes_file_url_") &&
                    !it.key.startsWith("mes_unit_")
        }

        // Entries come out in the object's key iteration order.
        return measurements.map { (key, value) ->
            val number = key.substringAfter("mes_").toInt()
            // A missing key and a JSON null both yield null here, which decides whether the file
            // branch below is taken.
            val fileURL = jsonObject["mes_file_url_$number"]?.jsonPrimitive?.contentOrNull

            // The value's JSON shape decides which measurement model it is parsed into
            val measurementValue: FactMeasurementValueAPIModel = when {
                value is JsonObject -> {
                    // An object with a "geometry" key is a geometry value; any other object is
                    // treated as a single picture.
                    if (value["geometry"] != null) {
                        try {
                            getAppJson().decodeFromJsonElement(
                                FactMeasurementGeometryValueAPIModel.serializer(), value)
                        } catch (e: Throwable) {
                            // Decoding failures are rewrapped as SerializationException carrying
                            // the offending JSON, so callers see one exception type.
                            throw SerializationException("Unable to parse geometry value from $value", e)
                        }
                    } else {
                        try {
                            var picture = getAppJson().decodeFromJsonElement(
                                SinglePictureValueAPIModel.serializer(), value)
                            // The picture's own url wins; the companion file URL fills it only
                            // when the picture has none.
                            if (picture.url == null && fileURL != null) {
                                picture = picture.copy(url = fileURL)
                            }
                            FactMeasurementSinglePictureValueAPIModel(picture)
                        } catch (e: Throwable) {
                            throw SerializationException("Unable to parse single-picture value from $value", e)
                        }
                    }
                }

                // Checked before the primitive branch, so a primitive with a file URL becomes a
                // file value and any unit key is ignored; jsonPrimitive throws if the value is an
                // array here.
                fileURL != null -> FactMeasurementWithFileValueAPIModel(
                    value.jsonPrimitive.contentOrNull, fileURL)

                // JsonNull is a JsonPrimitive, so a null measurement lands here with null content
                // and an optional unit from "mes_unit_<n>".
                value is JsonPrimitive -> FactMeasurementSimpleValueAPIModel(
                    value.jsonPrimitive.contentOrNull,
                    jsonObject["mes_unit_$number"]?.jsonPrimitive?.contentOrNull)

                // Arrays are decoded as a list of multi-picture items, so [] gives an empty list.
                value is JsonArray -> {
                    try {
                        FactMeasurementMultiPictureValueAPIModel(
                            getAppJson().decodeFromJsonElement(
                                ListSerializer(MultiPictureValueAPIModel.serializer()), value))
                    } catch (e: Throwable) {
                        throw SerializationException("Unable to parse multi-picture value from $value", e)
                    }
                }

                else -> throw SerializationException("Unknown value type!")
            }

            FactAttributeDto(number, measurementValue)
        }
    }

    override fun serialize(encoder: Encoder, value: List<FactAttributeDto>) {
        // Rejects non-JSON encoders, since output is built as a JSON tree.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        jsonEncoder.encodeJsonElement(toJsonObject(jsonEncoder, value))
    }

    /**
     * Writes the inverse key scheme; entries sharing an id overwrite earlier keys in the map, so
     * the last one wins.
     */
    fun toJsonObject(jsonEncoder: JsonEncoder, value: List<FactAttributeDto>): JsonObject {
        val map = mutableMapOf<String, JsonElement>()
        value.forEach { entry ->
            when (val value = entry.value) {
                is FactMeasurementSimpleValueAPIModel -> {
                    map["mes_${entry.id}"] = JsonPrimitive(value.value)
                    // No unit key is written when unitId is null, matching the parser's optional
                    // lookup.
                    value.unitId?.let {
                        map["mes_unit_${entry.id}"] = JsonPrimitive(it)
                    }
                }

                is FactMeasurementWithFileValueAPIModel -> {
                    map["mes_${entry.id}"] = JsonPrimitive(value.fileName)
                    // Both keys are needed, because the parser builds a file value only when
                    // "mes_file_url_<n>" is present.
                    map["mes_file_url_${entry.id}"] = JsonPrimitive(value.fileURL)
                }

                is FactMeasurementSinglePictureValueAPIModel -> {
                    map["mes_${entry.id}"] = jsonEncoder.json.encodeToJsonElement(
                        SinglePictureValueAPIModel.serializer(),
                        value.value)
                }

                is FactMeasurementMultiPictureValueAPIModel -> {
                    map["mes_${entry.id}"] = jsonEncoder.json.encodeToJsonElement(
                        ListSerializer(MultiPictureValueAPIModel.serializer()),
                        value.value)
                }

                is FactMeasurementGeometryValueAPIModel -> {
                    // The whole geometry model is encoded as its own object, unlike the picture
                    // branches, which encode only the wrapped value.
                    map["mes_${entry.id}"] = jsonEncoder.json.encodeToJsonElement(
                        FactMeasurementGeometryValueAPIModel.serializer(), value)
                }

                null -> {
                    // A null value is written as JsonNull, which parseMeasurements reads back as a
                    // simple value with null content rather than a null value.
                    map["mes_${entry.id}"] = JsonNull
                }
            }
        }
        return JsonObject(map)
    }
}
