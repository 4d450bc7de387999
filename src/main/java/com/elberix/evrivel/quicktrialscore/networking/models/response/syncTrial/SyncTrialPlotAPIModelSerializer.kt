/*
 * Converts a sync-trial plot between its model and a flat JSON object, reading or writing each
 * field under a fixed key. Deserialize takes the whole element as a JsonObject, reads the scalar
 * fields through helper getters, and passes the same object to DimensionEntryListSerializer for
 * the dimension entries. Serialize writes the scalar fields, then merges the dimension entries
 * into that same top level. The key constants are shared by both directions and by the descriptor,
 * so renaming one changes the wire name everywhere.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionEntryListSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

object SyncTrialPlotAPIModelSerializer : KSerializer<SyncTrialResponsePlotAPIModel> {
    override fun deserialize(decoder: Decoder): SyncTrialResponsePlotAPIModel {
        // Only a JsonDecoder can hand over the raw element tree that this method reads by key, so
        // any other format fails here with SerializationException before anything is read.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("This class can be loaded only by JSON")
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject

        val id = jsonObject.getString(ID_KEY)
        val name = jsonObject.getString(NAME_KEY)
        val number = jsonObject.getInt(NUMBER_KEY)
        val length = jsonObject.getInt(LENGTH_KEY)
        val columnPosition = jsonObject.getInt(COLUMN_POSITION_KEY)
        val rangePosition = jsonObject.getInt(RANGE_POSITION_KEY)
        // Reference dimension, history and treatment ids go through the optional getters and may
        // come back null, matching the nullable arguments passed to the model.
        val referenceDimensionId = jsonObject.getOptionalString(REFERENCE_DIMENSION_ID_KEY)
        val hasCustomName = jsonObject.getBoolean(HAS_CUSTOM_NAME_KEY)
        val isCreatedOnDevice = jsonObject.getBoolean(IS_CREATED_ON_DEVICE_KEY)
        val isDeleted = jsonObject.getBoolean(IS_DELETED_KEY)
        val historyId = jsonObject.getOptionalString(HISTORY_ID_KEY)
        val trialId = jsonObject.getInt(TRIAL_ID_KEY)
        val treatmentId = jsonObject.getOptionalInt(TREATMENT_ID_KEY)
        // Dimension entries sit at the top level rather than in a nested object, so the full plot
        // object is passed and the dimension serializer picks its own keys from among the plot
        // fields.
        val dimensions = DimensionEntryListSerializer.deserializeFromJsonObject(jsonObject)

        // Arguments are positional, so their order must match the model's constructor.
        // Neighbouring arguments share types, with four Ints in a row and three Booleans in a row,
        // so a swap would still compile and would misplace values.
        return SyncTrialResponsePlotAPIModel(
            id,
            name,
            number,
            length,
            columnPosition,
            rangePosition,
            referenceDimensionId,
            hasCustomName,
            isCreatedOnDevice,
            isDeleted,
            historyId,
            trialId,
            treatmentId,
            dimensions
        )
    }

    override fun serialize(encoder: Encoder, value: SyncTrialResponsePlotAPIModel) {
        // Same JSON-only rule as deserialize, because the flattened object is emitted as a raw
        // element.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        val jsonObject = buildJsonObject {
            put(ID_KEY, JsonPrimitive(value.id))
            put(NAME_KEY, JsonPrimitive(value.name))
            put(NUMBER_KEY, JsonPrimitive(value.number))
            put(LENGTH_KEY, JsonPrimitive(value.length))
            put(COLUMN_POSITION_KEY, JsonPrimitive(value.columnPosition))
            put(RANGE_POSITION_KEY, JsonPrimitive(value.rangePosition))
            // A null String or number given to JsonPrimitive becomes JsonNull, so this key,
            // history_id and treatment_id are still written, with an explicit null rather than
            // being left out.
            put(REFERENCE_DIMENSION_ID_KEY, JsonPrimitive(value.referenceDimensionId))
            put(HAS_CUSTOM_NAME_KEY, JsonPrimitive(value.hasCustomName))
            put(IS_CREATED_ON_DEVICE_KEY, JsonPrimitive(value.isCreatedOnDevice))
            put(IS_DELETED_KEY, JsonPrimitive(value.isDeleted))
            put(HISTORY_ID_KEY, JsonPrimitive(value.historyId))
            put(TRIAL_ID_KEY, JsonPrimitive(value.trialId))
            put(TREATMENT_ID_KEY, JsonPrimitive(value.treatmentId))

            val dimensionsObject = DimensionEntryListSerializer.serializeToJsonObject(
                value.dimensions
            )

            // Dimension entries are merged into the plot object at top level
            dimensionsObject.forEach {
                // put replaces an existing key, so a dimension entry whose key matches a plot
                // field such as "name" overwrites that field in the output.
                put(it.key, it.value)
            }
        }

        // Encoding the built element directly means the object's keys, not the descriptor's
        // elements, decide the written shape.
        jsonEncoder.encodeJsonElement(jsonObject)
    }

    /**
     * Rebuilt on each access. The dimensions element stands for the whole entry list, which on the
     * wire is spread across top-level keys rather than nested under this name.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("SyncTrialPlotAPIModel") {
            element(ID_KEY, String.serializer().descriptor)
            element(NAME_KEY, String.serializer().descriptor)
            element(NUMBER_KEY, Int.serializer().descriptor)
            element(LENGTH_KEY, Int.serializer().descriptor)
            element(COLUMN_POSITION_KEY, Int.serializer().descriptor)
            element(RANGE_POSITION_KEY, Int.serializer().descriptor)
            element(REFERENCE_DIMENSION_ID_KEY, String.serializer().nullable.descriptor)
            element(HAS_CUSTOM_NAME_KEY, Boolean.serializer().descriptor)
            element(IS_CREATED_ON_DEVICE_KEY, Boolean.serializer().descriptor)
            element(IS_DELETED_KEY, Boolean.serializer().descriptor)
            element(HISTORY_ID_KEY, String.serializer().nullable.descriptor)
            element(TRIAL_ID_KEY, String.serializer().descriptor)
            element(TREATMENT_ID_KEY, String.serializer().descriptor)
            element(DIMENSIONS_KEY, DimensionEntryListSerializer.descriptor)
        }

    /**
     * JSON key names shared by deserialize, serialize and the descriptor; changing one changes the
     * payload in both directions.
     */
    private const val ID_KEY = "id"
    private const val NAME_KEY = "name"
    private const val NUMBER_KEY = "number"
    private const val LENGTH_KEY = "length"
    private const val COLUMN_POSITION_KEY = "column_position"
    private const val RANGE_POSITION_KEY = "range_position"
    private const val REFERENCE_DIMENSION_ID_KEY = "reference_dim_id"
    private const val HAS_CUSTOM_NAME_KEY = "custom_name"
    private const val IS_CREATED_ON_DEVICE_KEY = "created_on_device"
    private const val IS_DELETED_KEY = "deleted"
    private const val HISTORY_ID_KEY = "history_id"
    private const val TRIAL_ID_KEY = "trial_id"
    private const val TREATMENT_ID_KEY = "treatment_id"
    /**
     * Used only by the descriptor; the encode and decode paths never read or write this key.
     */
    private const val DIMENSIONS_KEY = "dimensions"
}
