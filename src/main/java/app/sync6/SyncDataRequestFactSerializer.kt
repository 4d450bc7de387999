/*
 * Reads and writes one fact log entry of the per-trial sync request as JSON. Decoding builds
 * SyncDataRequestFact key by key, and hands dimensions and measurements to their shared list
 * serializers. Encoding starts from the base serializer's object of shared fields, then lays the
 * log-only keys over it. Encoding with any format other than JSON fails with
 * SerializationException.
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
 * The fact log variant of SyncTrialRequestFactSerializer: the same keys plus source_id and version.
 * JSON only.
 */
internal object SyncDataRequestFactSerializer : TreatmentSerializer<SyncDataRequestFact>() {

    /**
     * The serial name the descriptor reports; it differs from the Kotlin class name.
     */
    override val descriptorName = "SyncTrialRequestFactLogAPIModel"

    /**
     * Both timestamps must be text that Instant.parse accepts, or decoding throws. location is
     * kept only when the key holds a JSON object, so a missing key or a JSON null gives null. A
     * missing updated_attrs gives an empty list, and an entry of it that is not a primitive makes
     * jsonPrimitive throw.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder) = SyncDataRequestFact(
        id = jsonObject.getRequiredContent("id"),
        datasetId = jsonObject.getRequiredInt("dataset_id"),
        visitId = jsonObject.getRequiredString("visit_id"),
        referenceDimensionId = jsonObject.getRequiredString("reference_dim_id"),
        timestamp = Instant.parse(jsonObject.getRequiredContent("timestamp")),
        createdTimestamp = Instant.parse(jsonObject.getRequiredContent("created_timestamp")),
        historyId = jsonObject.getRequiredString("history_id"),
        isDeleted = jsonObject.getRequiredBoolean("deleted"),
        treatmentId = jsonObject.getRequiredInteger("treatment_id"),
        location = jsonObject["location"]
            ?.takeIf { it is JsonObject }
            ?.let { fromJsonObject(LocationAPIModel.serializer(), it.jsonObject) },
        dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
        measurements = MeasurementListSerializer.parseMeasurements(jsonObject),
        updatedAttributes = jsonObject["updated_attrs"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        userEmail = jsonObject.getRequiredString("user_email"),
        sourceId = jsonObject.getRequiredString("source_id"),
        version = jsonObject.getRequiredInt("version"),
    )

    /**
     * Copies the shared encoding into a mutable map so the five keys below can be added or
     * replaced, and these values win on a clash.
     */
    override fun serialize(encoder: Encoder, value: SyncDataRequestFact) {
        // Only a JsonEncoder can write a JsonElement, so any other format stops here.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        val jsonObject = encodeToJsonObject(value, jsonEncoder).toMutableMap()
        // JsonPrimitive of a null string is JSON null, so the key is present even when userEmail
        // is null.
        jsonObject["user_email"] = JsonPrimitive(value.userEmail)
        // Always written, as an empty array when the fact has no updated attributes.
        jsonObject["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // Encoded with the encoder's own Json instance so its configuration also applies to the
        // nested location; a null location becomes an explicit JSON null.
        jsonObject["location"] = value.location?.let {
            jsonEncoder.json.encodeToJsonElement(LocationAPIModel.serializer(), it)
        } ?: JsonNull
        // These two keys set the log form apart from the trial fact encoding; a null sourceId is
        // written as JSON null.
        jsonObject["source_id"] = JsonPrimitive(value.sourceId)
        jsonObject["version"] = JsonPrimitive(value.version)
        // The map is wrapped back into a JsonObject and written as a single element.
        jsonEncoder.encodeJsonElement(JsonObject(jsonObject))
    }
}
