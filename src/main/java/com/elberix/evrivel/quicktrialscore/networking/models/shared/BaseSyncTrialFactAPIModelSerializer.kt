/*
 * Reads and writes fact-type models as JSON objects, building on the parent measurable-value
 * serializer. Decoding hands the whole decoded JsonObject to createInstance. Encoding starts from
 * the parent's JsonObject, adds treatment_id and merges in the keys produced by
 * FactMeasurementEntryListSerializer. Any encoder or decoder that is not JSON makes these methods
 * throw SerializationException.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryListSerializer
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
abstract class BaseSyncTrialFactAPIModelSerializer<T : SyncTrialFactAPIModel> : SyncTrialMeasurableValueSerializer<T>() {

    /**
     * A new descriptor is built on every access. It describes the shared fields, treatment_id, and
     * dimension and measurement lists whose element shapes come from the entry models' generated
     * serializers.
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
            element<Int?>(TREATMENT_ID_KEY)
            element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
            element(MEASUREMENTS_KEY, listSerialDescriptor(FactMeasurementEntryAPIModel.serializer().descriptor))
        }

    override fun deserialize(decoder: Decoder): T {
        if (decoder is JsonDecoder) {
            // If the decoded element is not a JSON object, jsonObject throws before createInstance
            // is reached.
            val jsonObjectModel = decoder.decodeJsonElement().jsonObject
            return createInstance(jsonObjectModel, decoder)
        }
        else throw SerializationException("This class can be loaded only by JSON")
    }

    override fun serializeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject {
        // The parent's object becomes a mutable map, so treatment_id and the measurement keys can
        // be added and replace any same-named parent key.
        val jsonObject = super.serializeToJsonObject(value, jsonEncoder).toMutableMap()
        jsonObject[TREATMENT_ID_KEY] = JsonPrimitive(value.treatmentId)
        // The list serializer returns a JsonObject rather than an array. Its entries are copied
        // one by one into the top-level object, so whatever keys it produces end up beside
        // treatment_id.
        val measurements = FactMeasurementEntryListSerializer.serializeToJsonObject(jsonEncoder, value.measurements)
        for ((key, jsonMeasurement) in measurements) {
            // Assigning by key means a measurement key equal to an existing key replaces that
            // earlier value.
            jsonObject[key] = jsonMeasurement
        }
        return JsonObject(jsonObject)
    }

    override fun serialize(encoder: Encoder, value: T) {
        // Only JSON encoders work, because the result is a JsonObject written with
        // encodeJsonElement.
        if (encoder is JsonEncoder)
            encoder.encodeJsonElement(serializeToJsonObject(value, encoder))
        else
            throw SerializationException("This class can be saved only by JSON")
    }

    /**
     * These keys are shared by the descriptor and the encoding path.
     */
    companion object {
        const val TREATMENT_ID_KEY = "treatment_id"
        const val MEASUREMENTS_KEY = "measurements"
    }

}
