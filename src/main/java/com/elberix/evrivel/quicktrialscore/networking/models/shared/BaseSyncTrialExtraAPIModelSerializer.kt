/*
 * Reads and writes extra-type models as JSON objects, building on the parent measurable-value
 * serializer. Decoding reads the whole input as one JsonObject and hands it to createInstance.
 * Encoding takes the parent's JsonObject and adds the comment, file and fact keys. Both directions
 * work only with kotlinx JSON; any other format throws SerializationException.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

@OptIn(ExperimentalSerializationApi::class)
abstract class BaseSyncTrialExtraAPIModelSerializer<T : SyncTrialExtraAPIModel> : SyncTrialMeasurableValueSerializer<T>() {

    /**
     * Being a getter, this builds a new descriptor on every access. It lists the shared sync
     * fields, the five extra keys and the dimension list, but only describes the shape, because
     * reading and writing go through JsonElement.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            element<String>("id")
            element<Int>("dataset_id")
            element<String?>("visit_id")
            element<String?>("reference_dim_id")
            element<Instant>("timestamp")
            element<Instant>("created_timestamp")
            element<String?>("history_id")
            element<Boolean>("deleted")
            element<String?>(COMMENT_KEY)
            element<String?>(FACT_ID_KEY)
            element<String?>(FILE_NAME_KEY)
            element<String?>(FILE_URL_KEY)
            element<Int?>(MEASUREMENT_META_ID_KEY)
            element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
        }

    override fun deserialize(decoder: Decoder): T {
        if (decoder is JsonDecoder) {
            // jsonObject throws if the decoded element is not a JSON object, such as an array or
            // primitive, so only object input reaches createInstance.
            val jsonObjectModel = decoder.decodeJsonElement().jsonObject
            // The decoder is passed on so createInstance can decode nested values, such as
            // dimensions, with the same Json configuration.
            return createInstance(jsonObjectModel, decoder)
        }
        else throw SerializationException("This class can be loaded only by JSON")
    }

    override fun serializeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject {
        // Copying the parent's object into a mutable map lets the keys below be added, and any
        // same-named key from the parent is overwritten.
        val jsonObject = super.serializeToJsonObject(value, jsonEncoder).toMutableMap()
        with (value) {
            jsonObject[COMMENT_KEY] = JsonPrimitive(comment)
            jsonObject[FILE_NAME_KEY] = JsonPrimitive(fileName)
            jsonObject[FILE_URL_KEY] = JsonPrimitive(fileURL)
            // The measurement_meta_id key is filled from brameTorId.
            jsonObject[MEASUREMENT_META_ID_KEY] = JsonPrimitive(brameTorId)
            jsonObject[FACT_ID_KEY] = JsonPrimitive(factId)
        }
        return JsonObject(jsonObject)
    }

    override fun serialize(encoder: Encoder, value: T) {
        // Non-JSON encoders are rejected, because the output is built as a JsonObject and needs
        // encodeJsonElement.
        if (encoder is JsonEncoder)
            encoder.encodeJsonElement(serializeToJsonObject(value, encoder))
        else
            throw SerializationException("This class can be saved only by JSON")
    }

    /**
     * The descriptor and serializeToJsonObject both use these keys, so one change renames the key
     * in both.
     */
    companion object {
        const val COMMENT_KEY = "comment"
        const val FACT_ID_KEY = "fact_id"
        const val FILE_NAME_KEY = "file_name"
        const val FILE_URL_KEY = "file_url"
        const val MEASUREMENT_META_ID_KEY = "measurement_meta_id"
    }

}
