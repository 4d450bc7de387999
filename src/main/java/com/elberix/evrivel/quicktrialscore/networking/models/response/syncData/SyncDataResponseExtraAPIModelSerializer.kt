/*
 * Converts SyncDataResponseExtraAPIModel to and from a single flat JSON object. createInstance
 * builds the model from an already parsed JsonObject, reading each field by its snake_case key.
 * serialize starts from the base serializer's serializeToJsonObject output, then adds the file URL
 * and merges in the location's keys. Both directions work on the same top-level object, so the
 * location is never a nested value.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncDataExtraAPIModelSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SyncDataResponseExtraAPIModelSerializer :
    BaseSyncDataExtraAPIModelSerializer<SyncDataResponseExtraAPIModel>() {
    override val descriptorName = "SyncDataResponseExtraAPIModel"

    private const val FILE_URL_KEY = "file_url"

    override fun createInstance(jsonObject: JsonObject): SyncDataResponseExtraAPIModel {
        val id = jsonObject.getString("id")
        val datasetID = jsonObject.getString("dataset_id")
        val visitID = jsonObject.getOptionalString("visit_id")
        val referenceDimID = jsonObject.getOptionalString("reference_dim_id")
        // Instant.parse throws on text that is not ISO-8601, which fails the whole record.
        val timestamp = Instant.parse(jsonObject.getString("timestamp"))
        val createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp"))
        val historyID = jsonObject.getString("history_id")
        val isDeleted = jsonObject.getBoolean("deleted")
        val comment = jsonObject.getString("comment")
        val fileName = jsonObject.getOptionalString("file_name")
        val fileURL = jsonObject.getOptionalString(FILE_URL_KEY)
        val factID = jsonObject.getString("fact_id")
        // An absent key, JSON null or a non-integer value all give null instead of an error. An
        // object or array here still throws in jsonPrimitive.
        val brameTorID = jsonObject["measurement_meta_id"]?.jsonPrimitive?.intOrNull
        val dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)

        // The whole record object is passed in, matching serialize, which merges the location's
        // keys into the top level.
        val location = SyncDataLocationAPIModel.serializer().deserializeFromJsonObject(
            jsonObject
        )

        return SyncDataResponseExtraAPIModel(
            id = id,
            datasetId = datasetID,
            visitId = visitID,
            referenceDimensionId = referenceDimID,
            timestamp = timestamp,
            createdTimestamp = createdTimestamp,
            historyId = historyID,
            isDeleted = isDeleted,
            comment = comment,
            fileName = fileName,
            fileURL = fileURL,
            factId = factID,
            brameTorId = brameTorID,
            dimensions = dimensions,
            location = location
        )
    }

    override fun serialize(
        encoder: Encoder,
        value: SyncDataResponseExtraAPIModel
    ) {
        // serializeToJsonObject and encodeJsonElement need a JsonEncoder, so any other format gets
        // a SerializationException.
        if (encoder !is JsonEncoder) {
            throw SerializationException("This class can be saved only by JSON")
        }

        val contentMap = serializeToJsonObject(value, encoder).toMutableMap()

        // JsonPrimitive of a null String is JsonNull, so a missing URL is written as "file_url":
        // null rather than left out.
        contentMap[FILE_URL_KEY] = JsonPrimitive(value.fileURL)

        val serializer = SyncDataLocationAPIModel.serializer()
        // Encoding through the encoder's own Json instance keeps its configuration for the
        // location fields.
        val serializerJson = encoder.json

        // A missing location adds no keys; its encoded form would be JsonNull, not an object
        if (value.location != null) {
            val locationMap = serializerJson.encodeToJsonElement(
                serializer.nullable,
                value.location
            ).jsonObject.toMap()

            // putAll runs last, so a location key that matches a record key replaces the record's
            // value.
            contentMap.putAll(locationMap)
        }

        encoder.encodeJsonElement(JsonObject(contentMap))
    }
}
