/*
 * Reads and writes the fact sync record as JSON. fromJson reads each key of a parsed object with
 * the app.json helpers, decodes the location through SyncDataRequestLocationJsonMapper, reads
 * dimensions and measurements through their list serializers, and builds the model by position.
 * serialize starts from the base class's encodeToJsonObject result and sets user_email,
 * updated_attrs and location before writing. It follows the same steps as
 * SyncDataExtraApiModelSerializer, with treatment id and measurements read instead, and with no
 * source id or version.
 */
package app.sync5

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInteger
import app.json.getRequiredString
import app.networking.models.TreatmentSerializer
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
import Pg.h_2

object SyncDataRequestFactApiModelSerializer : TreatmentSerializer<SyncDataRequestFactAPIModel>() {
    override val serialName = "SyncDataRequestFactAPIModel"

    /**
     * The constructor call is positional, so the order of the locals passed must stay in step with
     * the parameter order of SyncDataRequestFactAPIModel.
     */
    override fun fromJson(jsonObject: JsonObject): SyncDataRequestFactAPIModel {
        val id = jsonObject.getRequiredContent("id")
        val datasetId = jsonObject.getRequiredContent("dataset_id")
        val visitId = jsonObject.getRequiredString("visit_id")
        val referenceDimensionId = jsonObject.getRequiredString("reference_dim_id")
        val timestamp = h_2.e(jsonObject.getRequiredContent("timestamp"))
        val createdTimestamp = h_2.e(jsonObject.getRequiredContent("created_timestamp"))
        val historyId = jsonObject.getRequiredString("history_id")
        val isDeleted = jsonObject.getRequiredBoolean("deleted")
        val treatmentId = jsonObject.getRequiredInteger("treatment_id")
        // A location is decoded only when the key holds a JSON object. An absent key or a JSON
        // null leaves it null.
        val location = jsonObject["location"]?.takeIf { it !is JsonNull }?.jsonObject?.run {
            SyncDataRequestLocationJsonMapper.decodeLocation(
                SyncDataRequestLocation.serializer(),
                this
            )
        }
        // Both list readers receive the whole object rather than a single key's value, so which
        // keys they read is decided inside FactDimensionEntryListSerializer and
        // MeasurementListSerializer.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        val measurements = MeasurementListSerializer.parseMeasurements(jsonObject)
        val userEmail = jsonObject.getRequiredContent("user_email")
        // A missing updated_attrs key gives an empty list. Each element is read as a primitive's
        // content, so an element that is an object or array throws.
        val updatedAttrs = jsonObject["updated_attrs"]?.jsonArray
            ?.map { it.jsonPrimitive.content } ?: listOf()

        return SyncDataRequestFactAPIModel(
            id,
            datasetId,
            visitId,
            referenceDimensionId,
            timestamp,
            createdTimestamp,
            historyId,
            isDeleted,
            treatmentId,
            dimensions,
            measurements,
            location,
            updatedAttrs,
            userEmail
        )
    }

    /**
     * Any encoder other than a JsonEncoder is rejected with a SerializationException, because the
     * result is built and written as a JsonObject.
     */
    override fun serialize(encoder: Encoder, value: SyncDataRequestFactAPIModel) {
        val jsonOutput = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        // The copy into a mutable map lets the three entries below overwrite whatever the base
        // class put under those keys.
        val originalMap = encodeToJsonObject(
            value,
            jsonOutput
        ).toMutableMap()
        originalMap["user_email"] = JsonPrimitive(value.userEmail)
        originalMap["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location is written as an explicit JSON null rather than left out, and fromJson
        // treats that the same as an absent key.
        originalMap["location"] = if (value.location == null) {
            JsonNull
        } else {
            jsonOutput.json.encodeToJsonElement(SyncDataRequestLocation.serializer(), value.location)
        }

        jsonOutput.encodeJsonElement(JsonObject(originalMap))
    }
}
