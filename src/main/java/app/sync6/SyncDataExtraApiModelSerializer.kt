/*
 * Turns SyncTrialRequestExtraAPIModel into a JSON object and back on top of
 * BaseSyncTrialExtraAPIModelSerializer. Decoding runs through createInstance, which pulls each
 * value by key out of an already parsed JsonObject and passes them to the constructor. Encoding
 * takes the base class's serializeToJsonObject result, overwrites a handful of keys and emits the
 * merged map as one element. Both directions work only with the JSON format of
 * kotlinx.serialization, and neither consults the descriptor while running.
 */
package app.sync6

import kotlinx.datetime.Instant
import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncTrialExtraAPIModelSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import app.networking.models.fromJsonObject
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.descriptors.listSerialDescriptor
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
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer

/**
 * Converts SyncTrialRequestExtraAPIModel to and from JSON by hand. The descriptor only declares
 * the shape; createInstance and serialize build every value field by field, so a new field has to be
 * added in all three places.
 */
internal object SyncDataExtraApiModelSerializer : BaseSyncTrialExtraAPIModelSerializer<SyncTrialRequestExtraAPIModel>() {

    /**
     * Name given to the built class descriptor; the log serializer declares the very same string.
     */
    override val descriptorName = "SyncDataExtraAPIModel"

    @OptIn(ExperimentalSerializationApi::class)
    @Suppress("LongMethod")
    private fun ClassSerialDescriptorBuilder.buildDescriptor() {
        element<String>("id")
        element<String>("dataset_id")
        element<String?>("visit_id")
        element<String?>("reference_dim_id")
        element<Instant>("timestamp")
        element<Instant>("created_timestamp")
        element<String>("history_id")
        element<Boolean>("deleted")
        element<String>("comment")
        element<String?>("file_name")
        element<String>("user_email")
        element<List<String>>("updated_attrs")
        element<LocationApiModel>("location")
        element<Int?>("measurement_meta_id")

        element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
    }

    /**
     * Declared as a getter, so each read of descriptor builds a fresh descriptor instead of
     * reusing one.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            buildDescriptor()
        }

    /**
     * Reads every field by key from the parsed object; the jsonDecoder parameter is not used, and
     * an exception from any read aborts the whole record.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialRequestExtraAPIModel {
        val id = jsonObject.getRequiredContent("id")
        val dataSetId = jsonObject.getRequiredInt("dataset_id")
        val visitId = jsonObject.getRequiredString("visit_id")
        val referenceDimId = jsonObject.getRequiredString("reference_dim_id")

        // Instant.parse throws for text that is not an ISO-8601 instant, so one malformed
        // timestamp stops decoding of the record.
        val timestamp = jsonObject.getRequiredContent("timestamp").let { Instant.parse(it) }
        val createdTimestamp = jsonObject.getRequiredContent("created_timestamp").let { Instant.parse(it) }
        val historyId = jsonObject.getRequiredString("history_id")
        val deleted = jsonObject.getRequiredBoolean("deleted")
        val comment = jsonObject.getRequiredContent("comment")
        val fileName = jsonObject.getRequiredString("file_name")

        val fileUrl = jsonObject.getRequiredString("file_url")
        val factId = jsonObject.getRequiredString("fact_id")
        val userEmail = jsonObject.getRequiredContent("user_email")
        // A missing updated_attrs key yields an empty list; each element's raw content is taken,
        // so a numeric 5 arrives as the string "5".
        val updatedAttr = jsonObject["updated_attrs"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val brameTorId = jsonObject.getRequiredInteger("measurement_meta_id")

        // Dimensions come from the shared list serializer, which is handed the whole object rather
        // than one key read here.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)

        // A missing key and an explicit null both end as a null location; for {"location": null}
        // takeIf drops the JsonNull before .jsonObject, which would otherwise throw on it.
        val location =  jsonObject["location"]
            ?.takeIf { it !is JsonNull }
            ?.jsonObject
            ?.let { fromJsonObject(LocationApiModel.serializer(), it) }

        return SyncTrialRequestExtraAPIModel(
            id = id,
            datasetId = dataSetId,
            visitId = visitId,
            referenceDimensionId = referenceDimId,
            timestamp = timestamp,
            createdTimestamp = createdTimestamp,
            historyId = historyId,
            isDeleted = deleted,
            comment = comment,
            fileName = fileName,
            fileURL = fileUrl,
            factId = factId,
            brameTorId = brameTorId,
            updatedAttributes = updatedAttr,
            userEmail = userEmail,
            dimensions = dimensions,
            location = location
        )
    }

    override fun serialize(encoder: Encoder, value: SyncTrialRequestExtraAPIModel) {

        // Any encoder that is not a JsonEncoder fails here with SerializationException; after this
        // check encoder is used as a JsonEncoder for encoder.json and encodeJsonElement.
        encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")

        // Starts from the base encoding and then overwrites keys. Each assignment below replaces
        // whatever serializeToJsonObject put under the same key.
        val jsonObject = serializeToJsonObject(value, encoder).toMutableMap()
        jsonObject["user_email"] = JsonPrimitive(value.userEmail)
        // Always written, even as [] for an empty list, which createInstance reads back as an
        // empty list.
        jsonObject["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location is written as an explicit JSON null rather than left out, matching how
        // createInstance reads it.
        jsonObject["location"] = value.location?.let {
            encoder.json.encodeToJsonElement(LocationApiModel.serializer(), value = it)
        } ?: JsonNull
        // fact_ranking_id is emitted as null whatever the base encoding put under that key.
        jsonObject["fact_ranking_id"] = JsonNull

        // The mutable map keeps insertion order, so overwritten keys stay where the base object
        // had them and keys it lacked are appended at the end.
        encoder.encodeJsonElement(JsonObject(jsonObject))
    }
}
