/*
 * Handles T records in JSON only: deserialize reads the input as one JSON object for
 * createInstance, and encodeToJsonObject extends the base class's object with treatment_id and
 * then with every entry of the object that MeasurementListSerializer builds from the measurements.
 * The descriptor separately declares eleven elements, measurements among them.
 */
package app.networking.models

import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialMeasurableValueSerializer
import kotlinx.datetime.Instant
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
import networking.models.response.FactAttributeDto
import networking.models.response.MeasurementListSerializer

/**
 * The fact counterpart of FactSerializer for the per-trial sync: the shared record keys plus
 * treatment_id and the measurements, merged flat into the same object ("mes_<id>" keys).
 */
abstract class TreatmentSerializer<T : FactApiModel> : SyncTrialMeasurableValueSerializer<T>() {

    override fun deserialize(decoder: Decoder): T {
        // Non-JSON decoders throw SerializationException, since createInstance reads the full JSON
        // object.
        return (decoder as? JsonDecoder)?.let {
            // The decoder goes along with the object; jsonObject fails with
            // IllegalArgumentException if the top-level element is not an object.
            createInstance(it.decodeJsonElement().jsonObject, it)
        } ?: throw SerializationException("This class can be loaded only by JSON")
    }

    fun encodeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject {
        return JsonObject(
            super.serializeToJsonObject(
                value = value,
                jsonEncoder = jsonEncoder
            ).toMutableMap().apply {
                // JsonPrimitive turns a null treatmentId into JsonNull, so the key is written
                // either way.
                put("treatment_id", JsonPrimitive(value.treatmentId))
                // putAll runs last, so for any key present both here and in the measurement
                // object, including treatment_id or a base key, the measurement entry wins.
                putAll(MeasurementListSerializer.toJsonObject(jsonEncoder, value.measurements))
            }
        )
    }

    /**
     * Rebuilt on each access since it is a getter. All eleven elements are required keys, indexed
     * in this order; the nullable ones may hold null but may not be absent.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            element<String>(elementName = "id", isOptional = false)
            element<String>(elementName = "dataset_id", isOptional = false)
            element<String?>(elementName = "visit_id", isOptional = false)
            element<String?>(elementName = "reference_dim_id", isOptional = false)
            element(elementName = "timestamp", descriptor = Instant.serializer().descriptor, isOptional = false)
            element(elementName = "created_timestamp", descriptor = Instant.serializer().descriptor, isOptional = false)
            element<String>(elementName = "history_id", isOptional = false)
            element<Boolean>(elementName = "deleted", isOptional = false)
            element<Int?>(elementName = "treatment_id", isOptional = false)
            element(elementName = "dimensions", descriptor = ListSerializer(FactDimensionEntryAPIModel.serializer()).descriptor, isOptional = false)
            element(elementName = "measurements", descriptor = ListSerializer(FactAttributeDto.serializer()).descriptor, isOptional = false)
        }

    /**
     * Empty companion; extensions can attach to TreatmentSerializer.Companion.
     */
    companion object
}
