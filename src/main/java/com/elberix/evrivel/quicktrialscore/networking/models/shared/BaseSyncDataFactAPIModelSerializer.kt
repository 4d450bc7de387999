/*
 * Turns fact sync records to and from JSON, and refuses any non-JSON encoder or decoder. Reading
 * decodes the input into one JSON object and gives it to createInstance. Writing starts from the
 * parent's object for the shared fields and adds the treatment id. It then merges in every entry
 * of the object that FactMeasurementEntryListSerializer builds from the measurements and encodes
 * the merged object in one call. The same encoder is passed down both to the parent and to the
 * measurement serializer.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryListSerializer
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
internal abstract class BaseSyncDataFactAPIModelSerializer<T : SyncDataFactAPIModel> : SyncDataMeasurableValueSerializer<T>() {

	/**
	 * Key names for the fields this class adds; serializeToJsonObject never writes the
	 * measurements key itself, since the measurement serializer supplies its own keys.
	 */
	companion object {
		const val TREATMENT_ID_KEY = "treatment_id"
		const val MEASUREMENTS_KEY = "measurements"
	}

	/**
	 * Rebuilt on each access; the dimensions and measurements elements are described as lists of
	 * their entry models' own descriptors.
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
			element<Int?>(TREATMENT_ID_KEY)
			element(DIMENSIONS_KEY, listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
			element(MEASUREMENTS_KEY, listSerialDescriptor(FactMeasurementEntryAPIModel.serializer().descriptor))
		}

	override fun deserialize(decoder: Decoder): T {
		val jsonDecoder: JsonDecoder? = decoder as? JsonDecoder
		// Any non-JSON decoder fails here, before input is consumed.
		jsonDecoder ?: throw SerializationException("This class can be loaded only by JSON")
		val jsonElement: JsonElement = jsonDecoder.decodeJsonElement()
		// Throws IllegalArgumentException if the decoded element is not a JSON object.
		val jsonObject: JsonObject = jsonElement.jsonObject
		return createInstance(jsonObject)
	}

	override fun serializeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject {
		val jsonObject: JsonObject = super.serializeToJsonObject(value, jsonEncoder)
		val content: MutableMap<String, JsonElement> = jsonObject.toMutableMap()
		// A null treatmentId becomes JSON null, so this key is present in every output.
		content[TREATMENT_ID_KEY] = JsonPrimitive(value.treatmentId)
		// Measurement entries are written as top-level keys of this object
		for ((key, element) in FactMeasurementEntryListSerializer.serializeToJsonObject(jsonEncoder, value.measurements)) {
			// Later assignments win, so a measurement key equal to treatment_id or to a parent key
			// replaces that earlier value.
			content[key] = element
		}
		return JsonObject(content)
	}

	override fun serialize(encoder: Encoder, value: T) {
		val jsonEncoder: JsonEncoder? = encoder as? JsonEncoder
		// Output is one encodeJsonElement call with the fully merged object, so nothing is emitted
		// if building it throws.
		jsonEncoder ?: throw SerializationException("This class can be saved only by JSON")
		jsonEncoder.encodeJsonElement(serializeToJsonObject(value, jsonEncoder))
	}
}
