/*
 * Decodes and encodes one fact of the per-trial sync request. createInstance reads each field from
 * its snake_case key. It leaves dimensions and measurements to the shared list serializers, and
 * both timestamps must parse with Instant.parse. serialize reuses the base serializer's object of
 * shared fields and lays three request-only keys on top. Unlike the fact log form, there is no
 * source_id or version.
 */
package app.sync6

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import app.networking.models.TreatmentSerializer
import app.networking.models.fromJsonObject
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import networking.models.response.MeasurementListSerializer

/**
 * Adds the request-only keys (user_email, updated_attrs, location) of SyncTrialRequestFactAPIModel
 * to the shared fact encoding. JSON only.
 */
internal object SyncTrialRequestFactSerializer : TreatmentSerializer<SyncTrialRequestFactAPIModel>() {

    /**
     * The serial name the descriptor reports for this form.
     */
    override val descriptorName = "SyncTrialRequestFactAPIModel"

    /**
     * A missing or null location gives null; a missing updated_attrs key gives an empty list.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder) = SyncTrialRequestFactAPIModel(
        id = jsonObject.getRequiredContent("id"),
        isDeleted = jsonObject.getRequiredBoolean("deleted"),
        datasetId = jsonObject.getRequiredInt("dataset_id"),
        timestamp = Instant.parse(jsonObject.getRequiredContent("timestamp")),
        createdTimestamp = Instant.parse(jsonObject.getRequiredContent("created_timestamp")),
        location = jsonObject["location"]
            ?.takeIf { it is JsonObject }
            ?.let { fromJsonObject(LocationAPIModel.serializer(), it.jsonObject) },
        userEmail = jsonObject.getRequiredString("user_email"),
        visitId = jsonObject.getRequiredString("visit_id"),
        historyId = jsonObject.getRequiredString("history_id"),
        treatmentId = jsonObject.getRequiredInteger("treatment_id"),
        updatedAttributes = jsonObject["updated_attrs"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        referenceDimensionId = jsonObject.getRequiredString("reference_dim_id"),
        measurements = MeasurementListSerializer.parseMeasurements(jsonObject),
        dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
    )

    /**
     * The shared encoding comes back read-only and is copied into a mutable map so that keys can
     * be replaced.
     */
    override fun serialize(encoder: Encoder, value: SyncTrialRequestFactAPIModel) {
        // The result is built as a JsonElement, so any encoder that is not a JsonEncoder fails
        // with SerializationException.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        // Written after the shared keys, so these win on a clash. user_email and location are
        // always written, as null when unset.
        val jsonObject = encodeToJsonObject(value, jsonEncoder).toMutableMap()
        jsonObject["user_email"] = JsonPrimitive(value.userEmail)
        // Written as an array of strings, empty when nothing changed. createInstance reads each
        // entry back with jsonPrimitive.content, so a round trip keeps the same strings.
        jsonObject["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // Encoded through the encoder's own Json instance, so the nested object follows the same
        // configuration as the rest of the request.
        jsonObject["location"] = value.location?.let {
            jsonEncoder.json.encodeToJsonElement(LocationAPIModel.serializer(), it)
        } ?: JsonNull
        // Written as one JSON element; keys of the base encoding that were not replaced pass
        // through unchanged.
        jsonEncoder.encodeJsonElement(JsonObject(jsonObject))
    }
}
