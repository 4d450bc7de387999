/*
 * Converts a sync-data response extra record between a JSON object and
 * SyncDataResponseExtraAPIModel, registered under TYPE_NAME. Reading goes through fromJson, which
 * pulls each field by key from one flat object. Writing goes through serialize, which starts from
 * the base class map, sets file_url and merges the location fields into the same level. Only JSON
 * encoders can write it.
 */
package app.syncdata

import Pg.h_2
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import app.json.getRequiredBoolean
import app.json.getRequiredContent
import app.json.getRequiredString
import app.networking.models.RecordSerializerBase
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SyncDataResponseExtraSerializer : RecordSerializerBase<SyncDataResponseExtraAPIModel>() {
    override fun getSerialName(): String = TYPE_NAME
    /**
     * Each field reads its own key from the same object, and deserializeLocation also gets that
     * whole object, not a nested one. brameTorId reads measurement_meta_id and is null when that
     * key is absent or holds no integer, e.g. a quoted "5".
     */
    override fun fromJson(jsonObject: JsonObject): SyncDataResponseExtraAPIModel = SyncDataResponseExtraAPIModel(
        id = jsonObject.getRequiredContent("id"),
        datasetId = jsonObject.getRequiredContent("dataset_id"),
        visitId = jsonObject.getRequiredString("visit_id"),
        referenceDimensionId = jsonObject.getRequiredString("reference_dim_id"),
        timestamp = h_2.e(jsonObject.getRequiredContent("timestamp")),
        createdTimestamp = h_2.e(jsonObject.getRequiredContent("created_timestamp")),
        historyId = jsonObject.getRequiredContent("history_id"),
        isDeleted = jsonObject.getRequiredBoolean("deleted"),
        comment  = jsonObject.getRequiredContent("comment"),
        fileName = jsonObject.getRequiredString("file_name"),
        fileURL = jsonObject.getRequiredString("file_url"),
        factId = jsonObject.getRequiredString("fact_id"),
        brameTorId = jsonObject["measurement_meta_id"]?.jsonPrimitive?.intOrNull,
        dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
        location = deserializeLocation(SyncDataLocationAPIModel.serializer(), jsonObject)
    )

    override fun serialize(encoder: Encoder, value: SyncDataResponseExtraAPIModel) {
        // Casting lets the method emit a whole JsonObject in one call; a non-JSON encoder throws
        // SerializationException instead.
        val jsonOutput = encoder as? JsonEncoder ?:
        throw SerializationException("This class can be saved only by JSON")
        val map: MutableMap<String, JsonElement> = toJsonMap(value, jsonOutput).toMutableMap()
        // This runs after the base map is built, so this value replaces any file_url entry that
        // map already holds.
        map["file_url"] = JsonPrimitive(value.fileURL)
        val json = jsonOutput.json
        // A null location encodes to JsonNull, fails the JsonObject cast and adds nothing through
        // orEmpty; otherwise its keys join the top level and overwrite same-named keys.
        map.putAll((json.encodeToJsonElement(
            SyncDataLocationAPIModel.serializer().nullable, value.location
        ) as? JsonObject).orEmpty())
        jsonOutput.encodeJsonElement(
            JsonObject(content = map)
        )
    }

    /**
     * Returned by getSerialName.
     */
    private const val TYPE_NAME = "SyncDataResponseExtraAPIModel"
}
