/*
 * Reads and writes SyncDataRequestFactLogAPIModel as JSON on top of TreatmentSerializer. fromJson
 * builds the model field by field from snake_case keys, and serialize takes the object produced by
 * the inherited toJsonObject and adds this model's extra keys. Both sides use the same key names,
 * so an encoded log can be read back. Location and updated attributes are optional on read.
 */
package app.sync5

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import app.networking.models.TreatmentSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import networking.models.response.MeasurementListSerializer

internal object SyncDataRequestFactLogSerializer: TreatmentSerializer<SyncDataRequestFactLogAPIModel>() {
    override val serialName = "SyncDataRequestFactAPIModel"

    override fun fromJson(jsonObject: JsonObject): SyncDataRequestFactLogAPIModel {
        // Timestamps must be strings that Instant.parse accepts, otherwise parsing throws. A
        // missing updated_attrs key gives an empty list.
        return SyncDataRequestFactLogAPIModel(
            id = jsonObject.getRequiredContent("id"),
            datasetId = jsonObject.getRequiredContent("dataset_id"),
            visitId = jsonObject.getRequiredString("visit_id"),
            referenceDimensionId = jsonObject.getRequiredString("reference_dim_id"),
            timestamp = Instant.parse(jsonObject.getRequiredContent("timestamp")),
            createdTimestamp = Instant.parse(jsonObject.getRequiredContent("created_timestamp")),
            historyId = jsonObject.getRequiredString("history_id"),
            isDeleted = jsonObject.getRequiredBoolean("deleted"),
            treatmentId = jsonObject.getRequiredInteger("treatment_id"),
            location = jsonObject["location"]?.takeIf { it != JsonNull }?.jsonObject?.let {
                // A missing location key and an explicit JSON null both give a null location; an
                // object is handed to decodeLocation.
                SyncDataRequestLocationAPIModel.serializer().decodeLocation(it)
            },
            dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
            measurements = MeasurementListSerializer.parseMeasurements(jsonObject),
            userEmail = jsonObject.getRequiredContent("user_email"),
            updatedAttributes = jsonObject["updated_attrs"]?.jsonArray?.map { it.jsonPrimitive.content }
                ?: listOf(),
            sourceId = jsonObject.getRequiredContent("source_id"),
            version = jsonObject.getRequiredInt("version")
        )
    }

    override fun serialize(encoder: Encoder, value: SyncDataRequestFactLogAPIModel) {
        // Only a JSON encoder can be used, because the output is built as a JsonObject; any other
        // encoder gets a SerializationException.
        val jsonTypeEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")
        // Starts from the base fields and adds the ones this model carries on top.
        toJsonObject(value, jsonTypeEncoder).toMutableMap().apply {
            // Keys put here replace any key of the same name that is already in the base map.
            put("user_email", JsonPrimitive(value.userEmail))
            put("updated_attrs", JsonArray(value.updatedAttributes.map { JsonPrimitive(it) }))
            // Location is always written, as JSON null when absent, so the key is present in every
            // encoded log.
            put(
                "location",
                value.location?.let {
                    jsonTypeEncoder.json.encodeToJsonElement(SyncDataRequestLocationAPIModel.serializer(), it)
                } ?: JsonNull
            )
            put("source_id", JsonPrimitive(value.sourceId))
            put("version", JsonPrimitive(value.version))
        }.let {
            // The finished map is wrapped in a JsonObject and emitted as a single element.
            jsonTypeEncoder.encodeJsonElement(JsonObject(it))
        }
    }
}
