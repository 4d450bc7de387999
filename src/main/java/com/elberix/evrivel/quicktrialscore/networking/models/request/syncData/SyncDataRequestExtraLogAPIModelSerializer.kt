/*
 * Converts an extra-log sync record between a JSON object and SyncDataRequestExtraLogAPIModel,
 * building on BaseSyncDataExtraAPIModelSerializer. Reading runs through createInstance, which
 * takes each field from an already-parsed JsonObject. Writing starts from the base class's
 * serializeToJsonObject map and lays the log-specific keys over it. The key constants are shared
 * by both directions and by the descriptor, and only a JSON encoder is accepted.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncDataExtraAPIModelSerializer

import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SyncDataRequestExtraLogAPIModelSerializer :
    BaseSyncDataExtraAPIModelSerializer<SyncDataRequestExtraLogAPIModel>() {
    override val descriptorName: String = "SyncDataExtraAPIModel"
    /**
     * These keys are used by createInstance, serialize and the descriptor, so renaming one changes
     * the wire name in all three at once.
     */
    private const val USER_EMAIL_KEY = "user_email"
    private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"
    private const val LOCATION_KEY = "location"
    private const val SOURCE_ID_KEY = "source_id"
    private const val VERSION_KEY = "version"

    /**
     * Required fields go through getString, getInt and getBoolean, while visit, reference
     * dimension, history, file, fact and measurement_meta_id go through the optional getters.
     */
    override fun createInstance(jsonObject: JsonObject): SyncDataRequestExtraLogAPIModel {
        val id = jsonObject.getString("id")
        val dataSetId = jsonObject.getString("dataset_id")
        val visitId = jsonObject.getOptionalString("visit_id")
        val refDimId = jsonObject.getOptionalString("reference_dim_id")
        // Both timestamps go through Instant.parse, so they must be ISO-8601 instant text; any
        // other format makes parsing throw.
        val timestamp = Instant.parse(jsonObject.getString("timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp"))
        val historyId = jsonObject.getOptionalString("history_id")
        val deleted = jsonObject.getBoolean("deleted")
        val comment = jsonObject.getString("comment")
        val fileName = jsonObject.getOptionalString("file_name")
        val factId = jsonObject.getOptionalString("fact_id")
        val userEmail = jsonObject.getString(USER_EMAIL_KEY)
        // A missing key yields an empty list; each element must be a JSON primitive and is kept as
        // its content text, so [1, "a"] becomes ["1", "a"].
        val updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val brameTorId = jsonObject.getOptionalInt("measurement_meta_id")
        // The dimension list is read from the whole object, not from a sub-element.
        val factDimensionEntryList = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        // An absent key and an explicit JSON null both give a null location; any other value must
        // be an object, which SyncDataRequestLocationAPIModel.serializer() decodes.
        val factLocation = jsonObject[LOCATION_KEY]?.takeIf { it !is JsonNull }?.jsonObject?.let {
            SyncDataRequestLocationAPIModel.serializer().deserializeFromJsonObject(it)
        }
        val sourceId = jsonObject.getString(SOURCE_ID_KEY)
        val version = jsonObject.getInt(VERSION_KEY)
        return SyncDataRequestExtraLogAPIModel(
            id = id,
            datasetId = dataSetId,
            visitId = visitId,
            referenceDimensionId = refDimId,
            timestamp = timestamp,
            createdTimestamp = createdTimestamp,
            historyId = historyId,
            isDeleted = deleted,
            comment = comment,
            fileName = fileName,
            factId = factId,
            brameTorId = brameTorId,
            updatedAttributes = updatedAttributes,
            userEmail = userEmail,
            dimensions = factDimensionEntryList,
            location = factLocation,
            sourceId = sourceId,
            version = version
        )
    }

    override fun serialize(
        encoder: Encoder,
        value: SyncDataRequestExtraLogAPIModel
    ) {
        // The steps below need encoder.json and encodeJsonElement, so non-JSON formats are refused
        // before any output is written.
        if (encoder !is JsonEncoder) throw SerializationException("This class can be saved only by JSON")

        // Any of the keys set next that the base map already holds is overwritten by the value
        // here.
        val jsonMap = serializeToJsonObject(value, encoder).toMutableMap()
        jsonMap[USER_EMAIL_KEY] = JsonPrimitive(value.userEmail)
        jsonMap[UPDATED_ATTRIBUTES_KEY] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location is written as explicit JsonNull rather than dropped, and createInstance
        // reads that back as null.
        jsonMap[LOCATION_KEY] = value.location?.let {
            encoder.json.encodeToJsonElement(SyncDataRequestLocationAPIModel.serializer(), it)
        } ?: JsonNull
        jsonMap[SOURCE_ID_KEY] = JsonPrimitive(value.sourceId)
        jsonMap[VERSION_KEY] = JsonPrimitive(value.version)

        encoder.encodeJsonElement(JsonObject(jsonMap))
    }

    /**
     * Built anew on each access; element names match the JSON keys above, with nullable types on
     * the optional fields.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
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
            element<String>("user_email")
            element<List<String>>(UPDATED_ATTRIBUTES_KEY)
            element<SyncDataRequestLocationAPIModel>(LOCATION_KEY)
            element<String>(SOURCE_ID_KEY)
            element<Int>(VERSION_KEY)
            element<Int?>("measurement_meta_id")
            element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
        }

}
