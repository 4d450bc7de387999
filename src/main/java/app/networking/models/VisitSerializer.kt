/*
 * Handles Visit records in JSON only. deserialize reads the input as one JSON object and passes
 * just that object to fromJson, without the decoder, while encodeToJsonObject takes the base
 * toJsonObject result and adds comment, file_name, measurement_meta_id and fact_id. The
 * descriptor, named by serialName, is a separate list of twelve elements and changes only when
 * edited directly.
 */
package app.networking.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import time.Timestamp

abstract class VisitSerializer : RecordSerializerBase<Visit>() {

    override fun deserialize(decoder: Decoder): Visit {
        // Any Decoder that is not a JsonDecoder gets a SerializationException; a non-object
        // top-level element makes jsonObject throw IllegalArgumentException.
        return (decoder as? JsonDecoder)?.let {
            fromJson(it.decodeJsonElement().jsonObject)
        } ?: throw SerializationException("This class can be loaded only by JSON")
    }

    fun encodeToJsonObject(value: Visit, jsonEncoder: JsonEncoder): JsonObject {
        return JsonObject(
            super.toJsonObject(
                value = value,
                jsonEncoder = jsonEncoder
            ).toMutableMap().apply {
                // A null property becomes JsonNull through JsonPrimitive, so these keys are always
                // present; a same-named key from toJsonObject is overwritten.
                put("comment", JsonPrimitive(value.comment))
                put("file_name", JsonPrimitive(value.fileName))
                put("measurement_meta_id", JsonPrimitive(value.brameTorId))
                put("fact_id", JsonPrimitive(value.factId))
            }
        )
    }

    /**
     * A getter, so each access builds a fresh descriptor; all elements are required and indexed in
     * the order listed, and both timestamps use the Timestamp serializer's descriptor.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(serialName) {
            element<String>(elementName = "id", isOptional = false)
            element<String>(elementName = "dataset_id", isOptional = false)
            element<String?>(elementName = "visit_id", isOptional = false)
            element<String?>(elementName = "reference_dim_id", isOptional = false)
            element(elementName = "timestamp", descriptor = Timestamp.serializer().descriptor, isOptional = false)
            element(elementName = "created_timestamp", descriptor = Timestamp.serializer().descriptor, isOptional = false)
            element<String>(elementName = "history_id", isOptional = false)
            element<Boolean>(elementName = "deleted", isOptional = false)
            element<String>(elementName = "comment", isOptional = false)
            element<String?>(elementName = "file_name", isOptional = false)
            element<Int?>(elementName = "measurement_meta_id", isOptional = false)
            element(elementName = "dimensions", descriptor = ListSerializer(FactDimensionEntryAPIModel.serializer()).descriptor, isOptional = false)
        }

    /**
     * Empty companion that extensions can target.
     */
    companion object
}
