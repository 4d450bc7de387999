/*
 * Reads and writes a plot record as one flat JSON object, working on JSON trees through
 * JsonEncoder and JsonDecoder instead of element-by-element encoding. Writing builds the object
 * field by field and then merges the entries from DimensionsSerializer.toJson into it as top-level
 * keys. Reading decodes the whole tree, takes each known field with the app.json helpers, and
 * passes the full object to DimensionsSerializer.fromJson to rebuild the dimensions. Any format
 * other than JSON fails with SerializationException in both directions.
 */
package app.syncdata

import networking.models.response.DimensionsSerializer
import app.json.getIntOrNull
import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import app.json.getStringOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// JSON-only serializer; the dimension entries are stored as extra keys of the plot object
object SyncDataPlotAPIModelSerializer : KSerializer<SyncDataResponsePlotAPIModel> {

    /**
     * As a get() property this is rebuilt on every access. The element list is metadata only:
     * serialize and deserialize never read it, so it must be kept in step with them by hand.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("SyncDataPlotAPIModel") {
            element<String>("id")
            element<String?>("name")
            element<Int?>("number")
            element<Int?>("length")
            element<Int?>("column_position")
            element<Int?>("range_position")
            element<String?>("reference_dim_id")
            element<String?>("location")
            element<Boolean?>("custom_name")
            element<Boolean?>("customer_plot")
            element<Boolean>("deleted")
            element<String?>("history_id")
            element<String?>("trial_id")
            element<Int?>("treatment_id")
            element("dimensions", DimensionsSerializer.descriptor)
        }

    override fun serialize(encoder: Encoder, value: SyncDataResponsePlotAPIModel) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        val jsonObject = buildJsonObject {
            put("id", value.id)
            put("name", value.name)
            put("number", value.number)
            put("length", value.length)
            put("column_position", value.columnPosition)
            put("range_position", value.rangePosition)
            put("reference_dim_id", value.referenceDimensionId)
            // Location is written as an explicit JsonNull when absent, so the "location" key is
            // always present in the output.
            put("location", if (value.location != null) JsonPrimitive(value.location) else JsonNull)
            put("custom_name", value.hasCustomName)
            put("customer_plot", value.isCustomerPlot)
            put("deleted", value.isDeleted)
            put("history_id", value.historyId)
            put("trial_id", value.trialId)
            put("treatment_id", value.treatmentId)
            // Dimension entries are put after the fixed fields, so a dimension key equal to one of
            // them, such as "id", replaces that field's value in the output.
            DimensionsSerializer.toJson(value.dimensions).forEach { (key, element) ->
                put(key, element)
            }
        }
        // The finished tree is handed to the JSON encoder in one call, which is why a non-JSON
        // encoder is rejected above.
        jsonEncoder.encodeJsonElement(jsonObject)
    }

    override fun deserialize(decoder: Decoder): SyncDataResponsePlotAPIModel {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("This class can be loaded only by JSON")
        // jsonObject throws IllegalArgumentException if the decoded element is not a JSON object.
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject
        // The custom_name and customer_plot fields become null when the key is missing, when it
        // holds JSON null, or when its value is not a boolean literal. fromJson receives the whole
        // object, fixed keys included, because the dimensions sit beside those keys.
        return SyncDataResponsePlotAPIModel(
            id = jsonObject.getRequiredContent("id"),
            name = jsonObject.getRequiredContent("name"),
            number = jsonObject.getRequiredInt("number"),
            length = jsonObject.getRequiredInt("length"),
            columnPosition = jsonObject.getIntOrNull("column_position"),
            rangePosition = jsonObject.getIntOrNull("range_position"),
            referenceDimensionId = jsonObject.getRequiredString("reference_dim_id"),
            location = jsonObject.getStringOrNull("location"),
            hasCustomName = jsonObject["custom_name"]?.jsonPrimitive?.booleanOrNull,
            isCustomerPlot = jsonObject["customer_plot"]?.jsonPrimitive?.booleanOrNull,
            isDeleted = jsonObject.getRequiredBoolean("deleted"),
            historyId = jsonObject.getRequiredString("history_id"),
            trialId = jsonObject.getRequiredContent("trial_id"),
            treatmentId = jsonObject.getRequiredInteger("treatment_id"),
            dimensions = DimensionsSerializer.fromJson(jsonObject)
        )
    }
}
