/*
 * Converts one sync-trial "extra" record between a JSON object and a
 * SyncTrialResponseExtraAPIModel, with common handling inherited from
 * BaseSyncTrialExtraAPIModelSerializer. Decoding reads each scalar field by key, parses two
 * timestamps, decodes an optional nested location and hands the whole object to
 * FactDimensionEntryListSerializer for dimensions. Encoding starts from the map the base class
 * builds, then adds mime_type and location before writing one JSON object. Both directions work
 * only with kotlinx JSON, since they need the Json instance behind the decoder or encoder.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncTrialExtraAPIModelSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object SyncTrialResponseExtraAPIModelSerializer
  : BaseSyncTrialExtraAPIModelSerializer<SyncTrialResponseExtraAPIModel>()
{
  override val descriptorName: String = "SyncTrialResponseExtraAPIModel"
  
  // Key names for the JSON fields; MIME_TYPE_KEY and LOCATION_KEY are used by both decoding and
  // encoding, so the two directions stay on the same names.
  private const val ID_KEY = "id"
  private const val DATASET_ID_KEY = "dataset_id"
  private const val VISIT_ID_KEY = "visit_id"
  private const val REFERENCE_DIMENSION_ID_KEY = "reference_dim_id"
  private const val TIMESTAMP_KEY = "timestamp"
  private const val CREATED_TIMESTAMP_KEY = "created_timestamp"
  private const val HISTORY_ID_KEY = "history_id"
  private const val IS_DELETED_KEY = "deleted"
  private const val MIME_TYPE_KEY = "mime_type"
  private const val LOCATION_KEY = "location"
  
  override fun createInstance(
    jsonObject: JsonObject,
    jsonDecoder: JsonDecoder
  ): SyncTrialResponseExtraAPIModel {
    val id = jsonObject.getString(key = ID_KEY)
    val comment = jsonObject.getString(key = "comment")
    val factId = jsonObject.getString(key = "fact_id")
    val datasetId = jsonObject.getInt(key = DATASET_ID_KEY)
    val visitId = jsonObject.getOptionalString(key = VISIT_ID_KEY)
    val brameTorId = jsonObject.getOptionalInt(key = "measurement_meta_id")
    val referenceDimensionId = jsonObject.getOptionalString(key = REFERENCE_DIMENSION_ID_KEY)
    // Instant.parse throws on text that is not an ISO-8601 instant, so one malformed timestamp
    // aborts decoding of the whole record.
    val timestamp = Instant.parse(input = jsonObject.getString(key = TIMESTAMP_KEY))
    val createdTimestamp = Instant.parse(input = jsonObject.getString(key = CREATED_TIMESTAMP_KEY))
    val historyId = jsonObject.getString(key = HISTORY_ID_KEY)
    val isDeleted = jsonObject.getBoolean(key = IS_DELETED_KEY)
    val fileName = jsonObject.getOptionalString(key = "file_name")
    val fileURL = jsonObject.getOptionalString(key = "file_url")
    val mimeType = jsonObject.getOptionalString(key = MIME_TYPE_KEY)
    
    // A missing location, a JSON null or any non-object value all give a null location instead of
    // an error, because the safe cast yields null.
    val locationElement = jsonObject[LOCATION_KEY]
    val location = (locationElement as? JsonObject)?.let {
      jsonDecoder.json.decodeFromJsonElement(
        deserializer = LocationAPIModel.serializer(),
        element = it
      )
    }
  
    // Dimensions are read from the top-level record object itself, not from a nested key.
    val dimensions = FactDimensionEntryListSerializer
      .deserializeFromJsonObject(jsonObject = jsonObject)
    
    return SyncTrialResponseExtraAPIModel(
      id = id,
      datasetId = datasetId,
      visitId = visitId,
      referenceDimensionId = referenceDimensionId,
      timestamp = timestamp,
      createdTimestamp = createdTimestamp,
      historyId = historyId,
      isDeleted = isDeleted,
      comment = comment,
      fileName = fileName,
      fileURL = fileURL,
      mimeType = mimeType,
      factId = factId,
      brameTorId = brameTorId,
      location = location,
      dimensions = dimensions
    )
  }
  
  override fun serialize(encoder: Encoder, value: SyncTrialResponseExtraAPIModel) {
    // Only a JSON encoder can write the record, because it must emit a ready-built JsonElement.
    val jsonEncoder = encoder as? JsonEncoder
      ?: throw SerializationException("This class can be saved only by JSON")
    
    // The base class supplies the shared fields; the map is copied so this serializer's own keys
    // can be added or overwritten.
    val jsonElementMap: MutableMap<String, JsonElement> =
      serializeToJsonObject(value = value, jsonEncoder = jsonEncoder).toMutableMap()
    
    // A null mimeType becomes JsonNull, so the key is written in every case.
    jsonElementMap[MIME_TYPE_KEY] = JsonPrimitive(value = value.mimeType)
    // The location is encoded through the same Json instance, so its configuration applies; a null
    // location is written as an explicit JSON null.
    jsonElementMap[LOCATION_KEY] = value.location?.let {
      jsonEncoder.json.encodeToJsonElement(
        serializer = LocationAPIModel.serializer(),
        value = it
      )
    } ?: JsonNull
    
    // The finished map goes out as a single JSON object.
    jsonEncoder.encodeJsonElement(JsonObject(content = jsonElementMap))
  }
}
