/*
 * Converts SyncDataRequestExtraAPIModel to and from JSON on top of
 * BaseSyncDataExtraAPIModelSerializer. createInstance builds a model from a parsed JsonObject by
 * reading each snake_case key. serialize lets the base class write the shared fields as a
 * JsonObject, then adds the user email, updated attributes and location keys before writing the
 * combined object. The three request-only key names are kept in constants so reading, writing and
 * the descriptor use the same strings.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import com.elberix.evrivel.quicktrialscore.networking.models.shared.BaseSyncDataExtraAPIModelSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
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

internal object SyncDataRequestExtraAPIModelSerializer : BaseSyncDataExtraAPIModelSerializer<SyncDataRequestExtraAPIModel>() {
	/**
	 * Used as the serial name when the descriptor below is built.
	 */
	override val descriptorName = "SyncDataExtraAPIModel"
	private const val USER_EMAIL_KEY = "user_email"
	private const val UPDATED_ATTRIBUTES_KEY = "updated_attrs"
	private const val LOCATION_KEY = "location"
	
	/**
	 * Required keys are read with getString or getBoolean, and optional ones with
	 * getOptionalString or getOptionalInt. A missing updated_attrs array becomes an empty list,
	 * and measurement_meta_id fills brameTorId. Both timestamps must be text that Instant.parse
	 * accepts, or it throws.
	 */
	override fun createInstance(jsonObject: JsonObject) = SyncDataRequestExtraAPIModel(
		id = jsonObject.getString("id"),
		datasetId = jsonObject.getString("dataset_id"),
		visitId = jsonObject.getOptionalString("visit_id"),
		referenceDimensionId = jsonObject.getOptionalString("reference_dim_id"),
		timestamp = Instant.parse(jsonObject.getString("timestamp")),
		createdTimestamp = Instant.parse(jsonObject.getString("created_timestamp")),
		historyId = jsonObject.getOptionalString("history_id"),
		isDeleted = jsonObject.getBoolean("deleted"),
		comment = jsonObject.getString("comment"),
		fileName = jsonObject.getOptionalString("file_name"),
		factId = jsonObject.getOptionalString("fact_id"),
		userEmail = jsonObject.getString(USER_EMAIL_KEY),
		updatedAttributes = jsonObject[UPDATED_ATTRIBUTES_KEY]?.jsonArray?.map { it.jsonPrimitive.content }
			?: emptyList(),
		brameTorId = jsonObject.getOptionalInt("measurement_meta_id"),
		dimensions = FactDimensionEntryListSerializer.deserializeFromJsonObject(jsonObject),
		location = jsonObject[LOCATION_KEY]?.takeIf { it !is JsonNull }?.jsonObject?.let {
			// Runs only when location is present and not JSON null, so an absent key and an
			// explicit null both give a null location.
			SyncDataRequestLocationAPIModel.serializer().deserializeFromJsonObject(it)
		}
	)
	
	/**
	 * Because this is a getter, every access builds a new descriptor.
	 */
	override val descriptor: SerialDescriptor
		get() = buildClassSerialDescriptor(descriptorName) {
			element<String>("id")
			element<String>("dataset_id")
			element("visit_id", String.serializer().nullable.descriptor)
			element("reference_dim_id", String.serializer().nullable.descriptor)
			element("timestamp", Instant.serializer().descriptor)
			element("created_timestamp", Instant.serializer().descriptor)
			element<String>("history_id")
			element<Boolean>("deleted")
			element<String>("comment")
			element("file_name", String.serializer().nullable.descriptor)
			element<String>(USER_EMAIL_KEY)
			element(UPDATED_ATTRIBUTES_KEY, ListSerializer(String.serializer()).descriptor)
			element(LOCATION_KEY, SyncDataRequestLocationAPIModel.serializer().descriptor)
			element("measurement_meta_id", Int.serializer().nullable.descriptor)
			element("dimensions", listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
		}
	
	override fun serialize(encoder: Encoder, value: SyncDataRequestExtraAPIModel) {
		// The cast is needed because the body works on JsonElement trees and uses
		// jsonEncoder.json. A non-JSON encoder fails here before anything is written.
		val jsonEncoder = encoder as? JsonEncoder
			?: throw SerializationException("This class can be saved only by JSON")
		// The base class writes the shared fields. This serializer then adds the request-only
		// keys.
		val result = serializeToJsonObject(value, jsonEncoder)
		
		// JsonObject is read-only, so it is copied into a mutable map. Assigning a key that the
		// base already wrote replaces its value.
		val newResult = result.toMutableMap()
		newResult[USER_EMAIL_KEY] = JsonPrimitive(value.userEmail)
		newResult[UPDATED_ATTRIBUTES_KEY] = JsonArray(value.updatedAttributes.map { JsonPrimitive(it) })
		// A null location is written as an explicit JSON null instead of leaving the key out. When
		// read back, createInstance turns it into null again.
		newResult[LOCATION_KEY] =
			value.location?.let { jsonEncoder.json.encodeToJsonElement(SyncDataRequestLocationAPIModel.serializer(), it) }
				?: JsonNull
		
		// The finished object is written as a single JSON element instead of field by field
		// through the descriptor.
		jsonEncoder.encodeJsonElement(JsonObject(newResult))
	}
}
