/*
 * Converts a sync response fact between its flat JSON form and the API model, as a subclass of the
 * treatment serializer base. fromJson reads every scalar field from the one object with the
 * required-field helpers. It then hands that same object to the location, dimension and
 * measurement parsers, so all of their keys sit side by side at the top level. serialize mirrors
 * this: the base encodes the model, then the location's keys are spread into the result instead of
 * nested under one key. Only JSON encoders are supported.
 */
package app.syncdata

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInteger
import app.json.getRequiredString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import networking.models.response.MeasurementListSerializer
import app.networking.models.TreatmentSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

object SyncDataResponseFactMapper : TreatmentSerializer<SyncDataResponseFactAPIModel>() {

    override val modelName: String = "SyncDataResponseFactAPIModel"

    override fun fromJson(jsonObject: JsonObject): SyncDataResponseFactAPIModel {
        val id = jsonObject.getRequiredContent("id")
        val datasetId = jsonObject.getRequiredContent("dataset_id")
        val visitId = jsonObject.getRequiredString("visit_id")
        val referenceDimId = jsonObject.getRequiredString("reference_dim_id")
        // Instant.parse throws on text that is not an ISO-8601 instant, which fails the whole
        // fact.
        val timestamp = Instant.parse(jsonObject.getRequiredContent("timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getRequiredContent("created_timestamp"))
        val historyId = jsonObject.getRequiredContent("history_id")
        val deleted = jsonObject.getRequiredBoolean("deleted")
        val treatmentId = jsonObject.getRequiredInteger("treatment_id")
        // The location is read from the fact object itself, not from a nested one, which matches
        // the flat write in serialize.
        val location = SyncDataLocationAPIModel.serializer().deserializeLocation(jsonObject)
        val partners = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        val measurements = MeasurementListSerializer.parseMeasurements(jsonObject = jsonObject)

        return SyncDataResponseFactAPIModel(
            id = id,
            datasetId = datasetId,
            visitId = visitId,
            referenceDimensionId = referenceDimId,
            timestamp = timestamp,
            createdTimestamp = createdTimestamp,
            historyId = historyId,
            isDeleted = deleted,
            treatmentId = treatmentId,
            dimensions = partners,
            measurements = measurements,
            location = location
        )
    }

    override fun serialize(encoder: Encoder, value: SyncDataResponseFactAPIModel) {
        (encoder as? JsonEncoder)?.also { jsonEncoder ->
            val map = encodeToJsonObject(value, jsonEncoder).toMutableMap()
            // The location fields are written flat into the fact's JSON object
            map.putAll(jsonEncoder.json.encodeToJsonElement(value.location).jsonObject.toMap())
            // putAll replaces any key already in the map with the location's value, so location
            // keys win on a clash.
            jsonEncoder.encodeJsonElement(JsonObject(map))
        }
            ?: throw SerializationException("This class can be saved only by JSON")
    }
}
