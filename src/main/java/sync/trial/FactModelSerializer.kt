/*
 * Converts a sync response fact between JSON and SyncTrialResponseFactAPIModel on top of
 * TreatmentSerializer. createInstance reads the scalar fields first, then hands the whole object
 * to the dimension and measurement list readers, which find their own keys in it. serialize begins
 * from the parent's encodeToJsonObject output and then overwrites location, which is not a
 * FactApiModel member.
 */
package sync.trial

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import app.networking.models.TreatmentSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import networking.models.response.MeasurementListSerializer

object FactModelSerializer : TreatmentSerializer<SyncTrialResponseFactAPIModel>() {
    override val descriptorName = "SyncTrialResponseFactAPIModel"

    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialResponseFactAPIModel {
        val id = jsonObject.getRequiredContent(key = "id")
        val datasetId = jsonObject.getRequiredInt(key = "dataset_id")
        val visitId = jsonObject.getRequiredString(key = "visit_id")
        val referenceDimensionId = jsonObject.getRequiredString(key = "reference_dim_id")
        // Instant.parse throws on text that is not an ISO-8601 instant, so a malformed timestamp
        // aborts the whole fact.
        val timestamp = Instant.parse(jsonObject.getRequiredContent(key = "timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getRequiredContent(key = "created_timestamp"))
        val historyId = jsonObject.getRequiredContent(key = "history_id")
        val isDeleted = jsonObject.getRequiredBoolean(key = "deleted")
        // Only a JSON object is decoded; a missing key, JSON null or any other value leaves
        // location null.
        val location = jsonObject["location"]?.takeIf { it is JsonObject }?.let {
            jsonDecoder.json.decodeFromJsonElement(LocationApiModel.serializer(), it)
        }
        // treatment_id is read with getRequiredInteger and stored as Int?; the mapper later turns
        // it into a string.
        val treatmentId = jsonObject.getRequiredInteger(key = "treatment_id")
        // Both list readers get the full object rather than a sub-element, so they pick out their
        // own keys.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        val measurements = MeasurementListSerializer.parseMeasurements(jsonObject)

        return SyncTrialResponseFactAPIModel(
            id = id,
            datasetId = datasetId,
            visitId = visitId,
            referenceDimensionId = referenceDimensionId,
            timestamp = timestamp,
            createdTimestamp = createdTimestamp,
            historyId = historyId,
            isDeleted = isDeleted,
            treatmentId = treatmentId,
            location = location,
            dimensions = dimensions,
            measurements = measurements,
        )
    }

    override fun serialize(
        encoder: Encoder,
        value: SyncTrialResponseFactAPIModel,
    ) {
        // Encoding works on a JSON tree, so any encoder that is not a JsonEncoder is rejected with
        // a SerializationException.
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
        val map = encodeToJsonObject(value, jsonEncoder).toMutableMap()
        // location is written explicitly, with null as JsonNull, so the key is always present. It
        // uses the same name createInstance reads, keeping the round trip intact.
        map["location"] = value.location?.let {
            jsonEncoder.json.encodeToJsonElement(LocationApiModel.serializer(), it)
        } ?: JsonNull
        // The merged map is written as one object, so location sits alongside the parent's keys.
        jsonEncoder.encodeJsonElement(JsonObject(map))
    }
}
