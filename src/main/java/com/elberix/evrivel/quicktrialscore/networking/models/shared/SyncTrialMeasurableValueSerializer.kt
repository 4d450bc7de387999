/*
 * Converts SyncTrialMeasurableValue subtypes to and from a single flat JSON object, working only
 * through kotlinx JSON encoders and decoders. deserialize hands both the decoded object and the
 * decoder to the subclass's createInstance, so nested values can be decoded with the same Json
 * configuration. serializeToJsonObject builds the output and serialize writes it whole. Unlike
 * SyncDataMeasurableValueSerializer, dataset_id is described as an Int element and written as a
 * JSON number.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryListSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

abstract class SyncTrialMeasurableValueSerializer<T: SyncTrialMeasurableValue> : KSerializer<T> {
    /**
     * Shared key names, public so subclasses can read and write the same fields.
     */
    companion object {
        const val ID_KEY = "id"
        const val DATASET_ID_KEY = "dataset_id"
        const val VISIT_ID_KEY = "visit_id"
        const val REFERENCE_DIMENSION_ID_KEY = "reference_dim_id"
        const val HISTORY_ID_KEY = "history_id"
        const val TIMESTAMP_KEY = "timestamp"
        const val CREATED_TIMESTAMP_KEY = "created_timestamp"
        const val IS_DELETED_KEY = "deleted"
        const val DIMENSIONS_KEY = "dimensions"
    }

    /**
     * Receives the decoder too, so subclasses can use decoder.json for nested fields; no field is
     * checked before this call.
     */
    protected abstract fun createInstance(jsonObject: JsonObject, jsonDecoder: JsonDecoder): T
    protected abstract val descriptorName: String

    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor(descriptorName) {
            element(ID_KEY, String.serializer().descriptor)
            element(DATASET_ID_KEY, Int.serializer().descriptor)
            element(VISIT_ID_KEY, String.serializer().nullable.descriptor)
            element(REFERENCE_DIMENSION_ID_KEY, String.serializer().nullable.descriptor)
            element(TIMESTAMP_KEY, Instant.serializer().descriptor)
            element(CREATED_TIMESTAMP_KEY, Instant.serializer().descriptor)
            element(HISTORY_ID_KEY, String.serializer().nullable.descriptor)
            element(IS_DELETED_KEY, Boolean.serializer().descriptor)
            element(DIMENSIONS_KEY, listSerialDescriptor(FactDimensionEntryAPIModel.serializer().descriptor))
        }

    override fun deserialize(decoder: Decoder): T {
        decoder as? JsonDecoder ?: throw SerializationException("This class can be loaded only by JSON")
        // The decoded element must be an object; jsonObject throws IllegalArgumentException for
        // arrays, primitives or null.
        return createInstance(decoder.decodeJsonElement().jsonObject, decoder)
    }

    /**
     * Open for subclasses to add fields. A later put replaces an earlier one with the same key,
     * and dimensions are added last, so a dimension entry named deleted would overwrite the flag.
     */
    open fun serializeToJsonObject(value: T, jsonEncoder: JsonEncoder): JsonObject = buildJsonObject {
        put(ID_KEY, JsonPrimitive(value.id))
        put(DATASET_ID_KEY, JsonPrimitive(value.datasetId))
        // A null String becomes JsonNull, so an unset visitId, referenceDimensionId or historyId
        // is written as an explicit null.
        put(VISIT_ID_KEY, JsonPrimitive(value.visitId))
        put(REFERENCE_DIMENSION_ID_KEY, JsonPrimitive(value.referenceDimensionId))
        // Encoding through the encoder's Json keeps its settings in effect for Instant values.
        put(TIMESTAMP_KEY, jsonEncoder.json.encodeToJsonElement(Instant.serializer(), value.timestamp))
        put(CREATED_TIMESTAMP_KEY, jsonEncoder.json.encodeToJsonElement(Instant.serializer(), value.createdTimestamp))
        put(HISTORY_ID_KEY, JsonPrimitive(value.historyId))
        put(IS_DELETED_KEY, JsonPrimitive(value.isDeleted))

        // Dimension entries are merged into the top-level object
        FactDimensionEntryListSerializer.serializeToJsonObject(
            value.dimensions
        ).forEach { (key, element) ->
            put(key, element)
        }
    }

    override fun serialize(encoder: Encoder, value: T) {
        encoder as? JsonEncoder ?: throw SerializationException("This class can be saved only by JSON")

        // The encoder is passed on so serializeToJsonObject can reach its Json settings.
        encoder.encodeJsonElement(serializeToJsonObject(value, encoder))
    }
}
