/*
 * Converts the extra-log sync record between its Kotlin model and a JSON object. Reading goes
 * through fromJson. It pulls each field by key with the app.json helpers and passes the values by
 * position to the model constructor. Writing goes through serialize. It takes the object built by
 * the base class's encodeToJsonObject, sets the user email, updated attributes, location, source
 * id and version keys on it, and then emits it. The descriptor lists the element names and types
 * under serialName.
 */
package app.sync5

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInt
import app.json.getRequiredInteger
import app.json.getRequiredString
import app.networking.models.VisitSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import Pg.h_2

object SyncDataExtraApiModelSerializer : VisitSerializer<SyncDataRequestExtraLogApiModel>() {
    /**
     * This value is also the name given to the class descriptor built below.
     */
    override val serialName = "SyncDataExtraAPIModel"

    /**
     * This is a getter, so a new descriptor is built on every access rather than stored once.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(serialName) {
            element("id", String.serializer().descriptor)
            element("dataset_id", String.serializer().descriptor)
            element("visit_id", String.serializer().nullable.descriptor)
            element("reference_dim_id", String.serializer().nullable.descriptor)
            element("timestamp", h_2.serializer().descriptor)
            element("created_timestamp", h_2.serializer().descriptor)
            element("history_id", String.serializer().nullable.descriptor)
            element("deleted", Boolean.serializer().descriptor)
            element("comment", String.serializer().descriptor)
            element("file_name", String.serializer().nullable.descriptor)
            element("user_email", String.serializer().descriptor)
            element("updated_attrs", ListSerializer(String.serializer()).descriptor)
            element("location", SyncDataRequestLocation.serializer().descriptor)
            element("source_id", String.serializer().descriptor)
            element("version", Int.serializer().descriptor)
            element("measurement_meta_id", Int.serializer().nullable.descriptor)
            element("dimensions", ListSerializer(FactDimensionEntryAPIModel.serializer()).descriptor)
        }

    /**
     * The locals are passed to the constructor by position, so the argument order in the call must
     * match the constructor's parameter order. The call puts factId and brameTorId before
     * updatedAttrs and userEmail, which is not the order in which the keys are read.
     */
    override fun fromJson(jsonObject: JsonObject): SyncDataRequestExtraLogApiModel {
        val id = jsonObject.getRequiredContent("id")
        val datasetId = jsonObject.getRequiredContent("dataset_id")
        val visitId = jsonObject.getRequiredString("visit_id")
        val referenceDimensionId = jsonObject.getRequiredString("reference_dim_id")
        val timestamp = h_2.e(jsonObject.getRequiredContent("timestamp"))
        val createdTimestamp = h_2.e(jsonObject.getRequiredContent("created_timestamp"))
        val historyId = jsonObject.getRequiredString("history_id")
        val isDeleted = jsonObject.getRequiredBoolean("deleted")
        val comment = jsonObject.getRequiredContent("comment")
        val filename = jsonObject.getRequiredString("file_name")
        val factId = jsonObject.getRequiredString("fact_id")
        val userEmail = jsonObject.getRequiredContent("user_email")
        // A missing updated_attrs key gives an empty list instead of an error. Each element is
        // taken as a JSON primitive's content, so a number such as 3 becomes the string "3", while
        // an element that is an object or array throws.
        val updatedAttrs = jsonObject["updated_attrs"]?.jsonArray
            ?.map { it.jsonPrimitive.content } ?: listOf()
        // The measurement_meta_id key ends up in the model as brameTorId.
        val brameTorId = jsonObject.getRequiredInteger("measurement_meta_id")
        // The whole object is handed over, and which keys are read for dimensions is left to
        // FactDimensionEntryListSerializer.
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)
        // A location is decoded only when the key holds a JSON object. An absent key or a JSON
        // null leaves it null.
        val location = jsonObject["location"]?.takeIf { it !is JsonNull }?.jsonObject?.run {
            SyncDataRequestLocationJsonMapper.decodeLocation(
                SyncDataRequestLocation.serializer(),
                this
            )
        }
        val sourceId = jsonObject.getRequiredContent("source_id")
        val version = jsonObject.getRequiredInt("version")
        return SyncDataRequestExtraLogApiModel(
            id,
            datasetId,
            visitId,
            referenceDimensionId,
            timestamp,
            createdTimestamp,
            historyId,
            isDeleted,
            comment,
            filename,
            factId,
            brameTorId,
            updatedAttrs,
            userEmail,
            dimensions,
            location,
            sourceId,
            version
        )
    }

    /**
     * Only a JsonEncoder is accepted, because the output is assembled as a JsonObject and written
     * with encodeJsonElement. Any other encoder gets a SerializationException.
     */
    override fun serialize(encoder: Encoder, value: SyncDataRequestExtraLogApiModel) {
        val jsonOutput = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        // The base class's JSON object is copied into a mutable map so the entries below can
        // replace or add keys. Any other keys the base object already holds stay as they are.
        val originalMap = encodeToJsonObject(
            value,
            jsonOutput
        ).toMutableMap()
        originalMap["user_email"] = JsonPrimitive(value.userEmail)
        // The updated_attrs key is always written as an array, which is empty when there are no
        // attributes. fromJson reads an empty array back as an empty list, just as it does a
        // missing key.
        originalMap["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
        // A null location is written as an explicit JSON null, so the key is always present.
        // fromJson reads that back as null, the same as an absent key.
        originalMap["location"] = if (value.location == null) {
            JsonNull
        } else {
            // The location is encoded with the encoder's own Json instance, so it follows the same
            // configuration as the rest of the output.
            jsonOutput.json.encodeToJsonElement(SyncDataRequestLocation.serializer(), value.location)
        }
        originalMap["source_id"] = JsonPrimitive(value.sourceId)
        // The version goes out as a JSON number, matching the getRequiredInt read in fromJson.
        originalMap["version"] = JsonPrimitive(value.version)

        jsonOutput.encodeJsonElement(JsonObject(originalMap))
    }
}
