/*
 * Converts SyncDataRequestExtraModel values to and from JSON objects. fromJson reads each field
 * through the required-field helpers, parses both timestamps with Timestamp.parse, passes the
 * dimensions to FactDimensionEntryListSerializer and decodes the location through
 * SyncDataRequestLocationJsonMapper. serialize works only with a JsonEncoder. It starts from the
 * map built by encodeToJsonObject, overwrites the user_email, updated_attrs and location entries,
 * and then writes the finished object in one call.
 */
package app.sync5

import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredInteger
import app.json.getRequiredString
import app.networking.models.VisitSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import time.Timestamp

/**
 * JSON object serializer for SyncDataExtraAPIModel
 */
internal object SyncDataExtraSerializer : VisitSerializer() {
    /**
     * Also used as the name of the class descriptor built below.
     */
    override val serialName: String = "SyncDataExtraAPIModel"

    /**
     * This is a getter, so a new descriptor is built on every access; visit_id, reference_dim_id,
     * file_name and measurement_meta_id are the elements marked nullable.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(serialName) {
            element("id", String.serializer().descriptor)
            element("dataset_id", String.serializer().descriptor)
            element("visit_id", String.serializer().nullable.descriptor)
            element("reference_dim_id", String.serializer().nullable.descriptor)
            element("timestamp", Timestamp.serializer().descriptor)
            element("created_timestamp", Timestamp.serializer().descriptor)
            element("history_id", String.serializer().descriptor)
            element("deleted", Boolean.serializer().descriptor)
            element("comment", String.serializer().descriptor)
            element("file_name", String.serializer().nullable.descriptor)
            element("user_email", String.serializer().descriptor)
            element("updated_attrs", ListSerializer(String.serializer()).descriptor)
            element("location", SyncDataRequestLocation.serializer().descriptor)
            element("measurement_meta_id", Int.serializer().nullable.descriptor)
            element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
        }

    /**
     * A missing updated_attrs key yields an empty list, and a missing or JSON null location yields
     * a null location. Each updated_attrs element is taken as its primitive content, so ["a", 1]
     * becomes the strings "a" and "1".
     */
    override fun fromJson(jsonObject: JsonObject) = SyncDataRequestExtraModel(
        id = jsonObject.getRequiredContent("id"),
        datasetId = jsonObject.getRequiredContent("dataset_id"),
        visitId = jsonObject.getRequiredString("visit_id"),
        referenceDimensionId = jsonObject.getRequiredString("reference_dim_id"),
        timestamp = jsonObject.getRequiredContent("timestamp").let(Timestamp::parse),
        createdTimestamp = jsonObject.getRequiredContent("created_timestamp").let(Timestamp::parse),
        historyId = jsonObject.getRequiredString("history_id"),
        isDeleted = jsonObject.getRequiredBoolean("deleted"),
        comment = jsonObject.getRequiredContent("comment"),
        fileName = jsonObject.getRequiredString("file_name"),
        factId = jsonObject.getRequiredString("fact_id"),

        userEmail = jsonObject.getRequiredContent("user_email"),
        updatedAttributes = jsonObject["updated_attrs"]?.jsonArray
            ?.map { it.jsonPrimitive.content }
            .orEmpty(),

        brameTorId = jsonObject.getRequiredInteger("measurement_meta_id"),
        dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
        location = jsonObject["location"]?.takeUnless { it is JsonNull }?.jsonObject?.let {
            // The location object goes to the mapper together with
            // SyncDataRequestLocation.serializer() rather than being read field by field.
            SyncDataRequestLocationJsonMapper.decodeLocation(SyncDataRequestLocation.serializer(), it)
        }
    )

    /**
     * Encodes the [SyncDataRequestExtraModel] values [value] to a JsonEncoder.
     */
    override fun serialize(encoder: Encoder, value: SyncDataRequestExtraModel) {
        // Any encoder that is not a JsonEncoder is rejected with a SerializationException, because
        // the body builds JsonElement values directly.
        val jsonEncoder = (encoder as? JsonEncoder)
            ?: throw SerializationException("This class can be saved only by JSON")

        // A mutable copy lets the entries below replace keys that encodeToJsonObject already
        // wrote; the later assignment wins.
        val json = encodeToJsonObject(value, jsonEncoder).toMutableMap()

        json["user_email"] = JsonPrimitive(value.userEmail)
        // An empty attribute list is written as [].
        json["updated_attrs"] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })

        // A null location is written as an explicit JSON null rather than left out, and fromJson
        // reads it back as null.
        json["location"] = if (value.location == null) {
            JsonNull
        } else {
            jsonEncoder.json.encodeToJsonElement(
                serializer = SyncDataRequestLocation.serializer(),
                value = value.location
            )
        }

        // Emits the assembled map as one JSON object.
        jsonEncoder.encodeJsonElement(JsonObject(json))
    }
}
