/*
 * Converts records of type T to and from JSON only: deserialize reads the whole input as one JSON
 * object and hands it, with the decoder, to createInstance, while encodeToJsonObject starts from
 * the object built by the base class and adds five keys. The descriptor lists element names and
 * types on its own, apart from the keys written on encoding, and changes only when it is edited
 * directly.
 */
package app.networking.models

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialMeasurableValueSerializer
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
import kotlinx.datetime.Instant

abstract class FactSerializer<T : SyncTrialExtraAPIModel> : SyncTrialMeasurableValueSerializer<T>() {

    /**
     * jsonObject throws IllegalArgumentException when the input is a JSON array or primitive
     * rather than an object.
     */
    override fun deserialize(decoder: Decoder): T {
        return (decoder as? JsonDecoder)?.let {
            // Non-JSON decoders throw SerializationException. The decoder itself is also passed to
            // createInstance, for its Json instance.
            createInstance(it.decodeJsonElement().jsonObject, it)
        } ?: throw SerializationException("This class can be loaded only by JSON")
    }

    fun encodeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject {
        // Base fields are copied into a mutable map and then extended with the extra keys.
        // Duplicate keys take the later value.
        return JsonObject(
            super.serializeToJsonObject(
                value = value,
                jsonEncoder = jsonEncoder
            ).toMutableMap().apply {
                // When a property is null, JsonPrimitive yields JsonNull, so each of these keys is
                // still written rather than left out.
                put("comment", JsonPrimitive(value.comment))
                put("file_name", JsonPrimitive(value.fileName))
                put("file_url", JsonPrimitive(value.fileURL))
                put("measurement_meta_id", JsonPrimitive(value.brameTorId))
                put("fact_id", JsonPrimitive(value.factId))
            }
        )
    }

    /**
     * A getter, not a stored value, so a new descriptor is built on every access. Elements are
     * indexed in declaration order, and every one is non-optional: a nullable type such as
     * visit_id means the value may be null, not that the key may be missing.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            element<String>(elementName = "id", isOptional = false)
            element<Int>(elementName = "dataset_id", isOptional = false)
            element<String?>(elementName = "visit_id", isOptional = false)
            element<String?>(elementName = "reference_dim_id", isOptional = false)
            // Both timestamps use the descriptor of the kotlinx.datetime Instant serializer.
            element(elementName = "timestamp",
                descriptor = Instant.serializer().descriptor,
                isOptional = false)
            element(elementName = "created_timestamp",
                descriptor = Instant.serializer().descriptor,
                isOptional = false)
            element<String?>(elementName = "history_id", isOptional = false)
            element<Boolean>(elementName = "deleted", isOptional = false)
            element<String?>(elementName = "comment", isOptional = false)
            element<String?>(elementName = "fact_id", isOptional = false)
            element<String?>(elementName = "file_name", isOptional = false)
            element<String?>(elementName = "file_url", isOptional = false)
            element<Int?>(elementName = "measurement_meta_id", isOptional = false)
            element(
                elementName = "dimensions",
                descriptor = ListSerializer(FactDimensionEntryAPIModel.serializer()).descriptor,
                isOptional = false
            )
        }

    /**
     * Empty; extension members can still be declared on FactSerializer.Companion.
     */
    companion object
}
