/*
 * Turns extra sync records to and from JSON objects, and works only with a JSON encoder or
 * decoder. Reading decodes the whole input as one JSON object and passes it to createInstance.
 * Writing starts from the object the parent serializer builds for the shared fields and copies it
 * into a mutable map. It then adds the comment, file name, measurement meta id and fact id entries
 * and emits the result in a single encodeJsonElement call, so the actual shape comes from
 * serializeToJsonObject rather than from the descriptor.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

@OptIn(ExperimentalSerializationApi::class)
abstract class BaseSyncDataExtraAPIModelSerializer<T : SyncDataExtraAPIModel> : SyncDataMeasurableValueSerializer<T>() {

	/**
	 * JSON key names for the fields this serializer adds to the parent's object.
	 */
	companion object {
		const val COMMENT_KEY = "comment"
		const val FILE_NAME_KEY = "file_name"
		const val MEASUREMENT_META_ID_KEY = "measurement_meta_id"
		const val FACT_ID_KEY = "fact_id"
	}

	/**
	 * This is a getter, so a new descriptor is built on each access; element indexes follow this
	 * order, starting at 0 with ID_KEY.
	 */
	override val descriptor: SerialDescriptor
		get() = buildClassSerialDescriptor(descriptorName) {
			element<String>(ID_KEY)
			element<String>(DATASET_ID_KEY)
			element<String?>(VISIT_ID_KEY)
			element<String?>(REFERENCE_DIMENSION_ID_KEY)
			element<Instant>(TIMESTAMP_KEY)
			element<Instant>(CREATED_TIMESTAMP_KEY)
			element<String>(HISTORY_ID_KEY)
			element<Boolean>(IS_DELETED_KEY)
			element<String>(COMMENT_KEY)
			element<String?>(FILE_NAME_KEY)
			element<Int?>(MEASUREMENT_META_ID_KEY)
			element(DIMENSIONS_KEY, listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
		}

	override fun deserialize(decoder: Decoder): T {
		// A non-JSON format gets a SerializationException before any input is read.
		val jsonDecoder: JsonDecoder? = decoder as? JsonDecoder
		jsonDecoder ?: throw SerializationException("This class can be loaded only by JSON")
		val jsonElement: JsonElement = jsonDecoder.decodeJsonElement()
		// jsonObject throws IllegalArgumentException when the input is an array or primitive, so
		// only an object reaches createInstance.
		val jsonObject: JsonObject = jsonElement.jsonObject
		return createInstance(jsonObject)
	}

	override fun serializeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject {
		val jsonObject: JsonObject = super.serializeToJsonObject(value, jsonEncoder)
		// Entries set below replace any same-named entry the parent wrote, and new keys go after
		// the parent's keys in insertion order.
		val content: MutableMap<String, JsonElement> = jsonObject.toMutableMap()
		content[COMMENT_KEY] = JsonPrimitive(value.comment)
		// A null fileName or brameTorId is written as JSON null rather than left out.
		content[FILE_NAME_KEY] = JsonPrimitive(value.fileName)
		content[MEASUREMENT_META_ID_KEY] = JsonPrimitive(value.brameTorId)
		content[FACT_ID_KEY] = JsonPrimitive(value.factId)
		return JsonObject(content)
	}

	override fun serialize(encoder: Encoder, value: T) {
		val jsonEncoder: JsonEncoder? = encoder as? JsonEncoder
		// Nothing is written unless the full object is built first, so a failure in
		// serializeToJsonObject leaves the output untouched.
		jsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
		jsonEncoder.encodeJsonElement(serializeToJsonObject(value, jsonEncoder))
	}
}
