/*
 * Converts one plot record of a trial sync reply between JSON and SyncTrialResponsePlotAPIModel,
 * and refuses any non-JSON format in both directions. deserialize reads the whole element as a
 * JsonObject, takes each plot field by its snake_case key, and hands the same object to
 * DimensionsSerializer, so dimension values come from the top level of that object. serialize
 * reverses this: it builds a flat map of plot fields, merges in the entries DimensionsSerializer
 * produces, and emits one JsonObject.
 */
package sync.trial

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import networking.models.response.DimensionsSerializer

/**
 * Has no fields of its own, so the single instance serves every decode and encode call.
 */
object SyncTrialPlotAPIModelSerializer : KSerializer<SyncTrialResponsePlotAPIModel> {

    /**
     * Because this is a getter, a new descriptor is built on each access. It lists "dimensions" as
     * one element, whereas serialize writes dimension entries beside the plot keys rather than
     * under that name.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("SyncTrialPlotAPIModel") {
            element("id", String.serializer().descriptor)
            element("name", String.serializer().descriptor)
            element("number", Int.serializer().descriptor)
            element("length", Int.serializer().descriptor)
            element("column_position", Int.serializer().descriptor)
            element("range_position", Int.serializer().descriptor)
            element("reference_dim_id", String.serializer().nullable.descriptor)
            element("custom_name", Boolean.serializer().descriptor)
            element("created_on_device", Boolean.serializer().descriptor)
            element("deleted", Boolean.serializer().descriptor)
            element("history_id", String.serializer().nullable.descriptor)
            element("trial_id", String.serializer().descriptor)
            element("treatment_id", String.serializer().descriptor)
            element("dimensions", DimensionsSerializer.descriptor)
        }

    override fun deserialize(decoder: Decoder): SyncTrialResponsePlotAPIModel {
        // Reading the raw JsonElement needs a JsonDecoder, so any other format fails here with
        // SerializationException before any input is read.
        if (decoder !is JsonDecoder) throw SerializationException("This class can be loaded only by JSON")
        // jsonObject throws IllegalArgumentException when the element is not an object, for
        // example an array or a primitive.
        val jsonObject = decoder.decodeJsonElement().jsonObject

        // Each value is looked up by the same snake_case key that serialize writes, so renaming a
        // key means changing both methods.
        val plotId = jsonObject.getRequiredContent("id")
        val plotName = jsonObject.getRequiredContent("name")
        val number = jsonObject.getRequiredInt("number")
        val length = jsonObject.getRequiredInt("length")
        val columnPosition = jsonObject.getRequiredInt("column_position")
        val rangePosition = jsonObject.getRequiredInt("range_position")
        val referenceDimensionId = jsonObject.getRequiredString("reference_dim_id")
        val hasCustomName = jsonObject.getRequiredBoolean("custom_name")
        val isCreatedOnDevice = jsonObject.getRequiredBoolean("created_on_device")
        val isDeleted = jsonObject.getRequiredBoolean("deleted")
        val historyId = jsonObject.getRequiredString("history_id")
        val trialId = jsonObject.getRequiredInt("trial_id")
        val treatmentId = jsonObject.getRequiredInteger("treatment_id")
        // Receives the whole object rather than a nested value, because serialize stores dimension
        // entries at the top level next to the plot keys.
        val dimensions = DimensionsSerializer.fromJson(jsonObject)
        return SyncTrialResponsePlotAPIModel(
            id = plotId,
            name = plotName,
            number = number,
            length = length,
            columnPosition = columnPosition,
            rangePosition = rangePosition,
            referenceDimensionId = referenceDimensionId,
            hasCustomName = hasCustomName,
            isCreatedOnDevice = isCreatedOnDevice,
            isDeleted = isDeleted,
            historyId = historyId,
            trialId = trialId,
            treatmentId = treatmentId,
            dimensions = dimensions
        )
    }

    override fun serialize(encoder: Encoder, value: SyncTrialResponsePlotAPIModel) {
        // This has the same JSON-only restriction as deserialize, since encodeJsonElement exists
        // only on JsonEncoder.
        if (encoder !is JsonEncoder) throw SerializationException("This class can be saved only by JSON")
        // mutableMapOf keeps insertion order, so the output object lists its keys in the order
        // they are set below.
        val elements = mutableMapOf<String, JsonElement>().apply {
            this["id"] = JsonPrimitive(value.id)
            this["name"] = JsonPrimitive(value.name)
            this["number"] = JsonPrimitive(value.number)
            this["length"] = JsonPrimitive(value.length)
            this["column_position"] = JsonPrimitive(value.columnPosition)
            this["range_position"] = JsonPrimitive(value.rangePosition)
            this["reference_dim_id"] = JsonPrimitive(value.referenceDimensionId)
            this["custom_name"] = JsonPrimitive(value.hasCustomName)
            this["created_on_device"] = JsonPrimitive(value.isCreatedOnDevice)
            this["deleted"] = JsonPrimitive(value.isDeleted)
            this["history_id"] = JsonPrimitive(value.historyId)
            this["trial_id"] = JsonPrimitive(value.trialId)
            this["treatment_id"] = JsonPrimitive(value.treatmentId)
            // Dimension entries are added last, so a dimension key equal to a plot key such as
            // "id" would replace the plot value already stored.
            for ((key, dimension) in DimensionsSerializer.toJson(value.dimensions)) {
                this[key] = dimension
            }
        }
        // The finished map is written as a single JsonObject through the JSON encoder that the
        // check above guarantees.
        encoder.encodeJsonElement(JsonObject(elements))
    }
}
