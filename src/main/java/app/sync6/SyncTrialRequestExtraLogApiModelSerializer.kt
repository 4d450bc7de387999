/*
 * Converts SyncTrialRequestExtraLogApiModel to and from JSON by hand, following the same steps as
 * SyncDataExtraApiModelSerializer plus two more keys, source_id and version. createInstance reads
 * keys from a parsed JsonObject and passes them by name to the constructor. serialize starts from
 * the base class's serializeToJsonObject and then overwrites the keys it sets itself before
 * emitting the result. The descriptor is a separate declarative list of elements that neither path
 * reads. The model class names this object in its @Serializable annotation, so the plugin's
 * serializer() for that class returns it.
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

internal object SyncTrialRequestExtraLogApiModelSerializer : BaseSyncTrialExtraAPIModelSerializer<SyncTrialRequestExtraLogApiModel>() {

    /**
     * The same descriptor name string as in SyncDataExtraApiModelSerializer.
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
        element<String?>("history_id")
        element<Boolean>("deleted")
        element<String>("comment")
        element<String?>("file_name")
        element<String?>("file_url")
        element<String>("user_email")
        element<List<String>>("updated_attrs")
        element<LocationApiModel>("location")
        element<String>("source_id")
        element<Int>("version")
        element<Int?>("measurement_meta_id")

        element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
    }

    /**
     * A getter, so the descriptor is rebuilt on each access.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            buildDescriptor()
        }

    /**
     * Mirrors SyncDataExtraApiModelSerializer.createInstance. Keys are read straight from the object, so
     * a changed field needs the descriptor updated separately.
     */
    override fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): SyncTrialRequestExtraLogApiModel {
        val id = jsonObject.getRequiredContent("id")
        val dataSetId = jsonObject.getRequiredInt("dataset_id")
        val visitId = jsonObject.getRequiredString("visit_id")
        val referenceDimId = jsonObject.getRequiredString("reference_dim_id")

        // Instant.parse throws on text that is not an ISO-8601 instant, aborting the whole record.
        val timestamp = jsonObject.getRequiredContent("timestamp").let { Instant.parse(it) }
        val createdTimestamp = jsonObject.getRequiredContent("created_timestamp").let { Instant.parse(it) }
        val historyId = jsonObject.getRequiredString("history_id")
        val deleted = jsonObject.getRequiredBoolean("deleted")
        val comment = jsonObject.getRequiredContent("comment")
        val fileName = jsonObject.getRequiredString("file_name")

        val fileUrl = jsonObject.getRequiredString("file_url")
        val factId = jsonObject.getRequiredString("fact_id")
        val userEmail = jsonObject.getRequiredContent("user_email")
        // An absent updated_attrs key gives an empty list; elements keep their raw content, so [1,
        // "a"] becomes ["1", "a"].
        val updatedAttr = jsonObject["updated_attrs"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val brameTorId = jsonObject.getRequiredInteger("measurement_meta_id")

        // The dimension list is decoded by the shared serializer from the whole object.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)

        // takeIf removes an explicit null before .jsonObject, which would throw on JsonNull; a
        // missing key also ends as null.
        val location = jsonObject["location"]
            ?.takeIf { it !is JsonNull }
            ?.jsonObject
            ?.let { fromJsonObject(LocationApiModel.serializer(), it) }

        // The two log-only fields are read last, and an exception here still discards everything
        // decoded above.
        val sourceId = jsonObject.getRequiredContent("source_id")
        val version = jsonObject.getRequiredInt("version")
        // Named arguments tie each value to its parameter, so reordering the constructor
        // parameters does not mix up fields.
        return SyncTrialRequestExtraLogApiModel(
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
            location = location,
            sourceId = sourceId,
            version = version
        )
    }

    override fun serialize(encoder: Encoder, value: SyncTrialRequestExtraLogApiModel) {
        // Any encoder other than a JsonEncoder is rejected here; afterwards encoder is used as a
        // JsonEncoder.
        encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        // Starts from the base encoding and overwrites keys afterwards. Every assignment below
        // wins over a same-named key from serializeToJsonObject.
        val jsonObject = serializeToJsonObject(value, encoder).toMutableMap()
        jsonObject["user_email"] = JsonPrimitive(value.userEmail)
        // Written as an array even when the list is empty.
        jsonObject["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location becomes an explicit JSON null rather than an absent key, and
        // createInstance reads both back as null.
        jsonObject["location"] = value.location?.let {
            encoder.json.encodeToJsonElement(LocationApiModel.serializer(), value = it)
        } ?: JsonNull
        jsonObject["source_id"] = JsonPrimitive(value.sourceId)
        // version goes out as a JSON number, so 3 is written as 3 and not as "3".
        jsonObject["version"] = JsonPrimitive(value.version)
        // Always null in the output regardless of the base encoding.
        jsonObject["fact_ranking_id"] = JsonNull

        // Overwritten keys keep their original position in the map, and keys the base object
        // lacked are appended at the end.
        encoder.encodeJsonElement(JsonObject(jsonObject))
    }
}
