/*
 * Converts plot records in sync data between JSON and SyncDataResponsePlotAPIModel, and works only
 * with JSON encoders and decoders. Deserialization reads the whole payload as one JsonObject,
 * pulls each field by its wire key through shared extension helpers, and passes that same object
 * to DimensionEntryListSerializer for the dimension entries. Serialization reverses this: it
 * writes every scalar field under the same keys, then merges the dimension entries into the same
 * object before emitting it. The private key constants at the bottom supply the wire names to the
 * descriptor and to both directions.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.networking.models.getBoolean
import com.elberix.evrivel.quicktrialscore.networking.models.getIntOrNullIfAbsent
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalInt
import com.elberix.evrivel.quicktrialscore.networking.models.getOptionalString
import com.elberix.evrivel.quicktrialscore.networking.models.getString
import com.elberix.evrivel.quicktrialscore.networking.models.getStringOrNullIfAbsent
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionEntryListSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SyncDataPlotAPIModelSerializer : KSerializer<SyncDataResponsePlotAPIModel> {
    /**
     * This is a getter rather than a stored value, so a new descriptor is built on every access.
     * Its dimensions element reuses the list serializer's own descriptor instead of a primitive
     * type.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("SyncDataPlotAPIModel") {
            element<String>(ID_KEY)
            element<String?>(NAME_KEY)
            element<Int?>(NUMBER_KEY)
            element<Int?>(LENGTH_KEY)
            element<Int?>(COLUMN_POSITION_KEY)
            element<Int?>(RANGE_POSITION_KEY)
            element<String?>(REFERENCE_DIMENSION_ID_KEY)
            element<String?>(LOCATION_KEY)
            element<Boolean?>(HAS_CUSTOM_NAME_KEY)
            element<Boolean?>(IS_CUSTOMER_PLOT_KEY)
            element<Boolean>(IS_DELETED_KEY)
            element<String?>(HISTORY_ID_KEY)
            element<String?>(TRIAL_ID_KEY)
            element<String?>(DATASET_ID_KEY)
            element<Int?>(TREATMENT_ID_KEY)
            element(DIMENSIONS_KEY, DimensionEntryListSerializer.descriptor)
        }

    override fun deserialize(decoder: Decoder): SyncDataResponsePlotAPIModel {
        // Only JSON is supported because fields are read from a JsonElement tree, so any other
        // format fails here with SerializationException.
        val input = decoder as? JsonDecoder
            ?: throw SerializationException("This class can be loaded only by JSON")

        // jsonObject throws if the payload is an array or a primitive, so a plot must arrive as a
        // JSON object.
        val elements = input.decodeJsonElement().jsonObject

        val id = elements.getString(ID_KEY)
        val name = elements.getStringOrNullIfAbsent(NAME_KEY)
        val number = elements.getIntOrNullIfAbsent(NUMBER_KEY)
        val length = elements.getIntOrNullIfAbsent(LENGTH_KEY)
        val columnPosition = elements.getIntOrNullIfAbsent(COLUMN_POSITION_KEY)
        val rangePosition = elements.getIntOrNullIfAbsent(RANGE_POSITION_KEY)
        val referenceDimensionId = elements.getOptionalString(REFERENCE_DIMENSION_ID_KEY)
        val location = elements.getStringOrNullIfAbsent(LOCATION_KEY)
        // This is a lenient boolean read. A missing key or a JSON null gives null, and so does
        // non-boolean text such as "maybe". The string "true" still reads as true because
        // booleanOrNull looks only at the content. An object or array value makes jsonPrimitive
        // throw.
        val hasCustomName = elements[HAS_CUSTOM_NAME_KEY]?.jsonPrimitive?.booleanOrNull
        val isCustomerPlot = elements[IS_CUSTOMER_PLOT_KEY]?.jsonPrimitive?.booleanOrNull
        val isDeleted = elements.getBoolean(IS_DELETED_KEY)
        val historyId = elements.getOptionalString(HISTORY_ID_KEY)
        val trialId = elements.getString(TRIAL_ID_KEY)
        val datasetId = elements.getOptionalString(DATASET_ID_KEY)
        val treatmentId = elements.getOptionalInt(TREATMENT_ID_KEY)
        // The whole plot object is passed here, not the value under the dimensions key, so the
        // list serializer decides which keys it reads.
        val dimensionEntries = DimensionEntryListSerializer.deserializeFromJsonObject(elements)

        return SyncDataResponsePlotAPIModel(
            id = id,
            name = name,
            number = number,
            length = length,
            columnPosition = columnPosition,
            rangePosition = rangePosition,
            referenceDimensionId = referenceDimensionId,
            location = location,
            hasCustomName = hasCustomName,
            isCustomerPlot = isCustomerPlot,
            isDeleted = isDeleted,
            historyId = historyId,
            trialId = trialId,
            datasetId = datasetId,
            treatmentId = treatmentId,
            dimensions = dimensionEntries
        )
    }

    override fun serialize(encoder: Encoder, value: SyncDataResponsePlotAPIModel) {
        val output = encoder as? JsonEncoder
            ?: throw SerializationException("This class can be saved only by JSON")

        val jsonObject = buildJsonObject {
            put(ID_KEY, JsonPrimitive(value.id))
            // JsonPrimitive of a null value yields JsonNull, so empty optional fields are written
            // as explicit nulls rather than left out as keys.
            put(NAME_KEY, JsonPrimitive(value.name))
            put(NUMBER_KEY, JsonPrimitive(value.number))
            put(LENGTH_KEY, JsonPrimitive(value.length))
            put(COLUMN_POSITION_KEY, JsonPrimitive(value.columnPosition))
            put(RANGE_POSITION_KEY, JsonPrimitive(value.rangePosition))
            put(REFERENCE_DIMENSION_ID_KEY, JsonPrimitive(value.referenceDimensionId))
            put(LOCATION_KEY, value.location?.let { JsonPrimitive(it) } ?: JsonNull)
            put(HAS_CUSTOM_NAME_KEY, JsonPrimitive(value.hasCustomName))
            put(IS_CUSTOMER_PLOT_KEY, JsonPrimitive(value.isCustomerPlot))
            put(IS_DELETED_KEY, JsonPrimitive(value.isDeleted))
            put(HISTORY_ID_KEY, JsonPrimitive(value.historyId))
            put(TRIAL_ID_KEY, JsonPrimitive(value.trialId))
            put(DATASET_ID_KEY, JsonPrimitive(value.datasetId))
            put(TREATMENT_ID_KEY, JsonPrimitive(value.treatmentId))
            // Dimension entries are merged after the scalar fields. A later put replaces an
            // earlier one, so a returned key equal to any key above would overwrite that field.
            DimensionEntryListSerializer.serializeToJsonObject(value.dimensions).forEach {
                put(it.key, it.value)
            }
        }

        output.encodeJsonElement(jsonObject)
    }

    /**
     * These wire names are shared by the descriptor, deserialize and serialize, so changing one
     * changes the JSON format in both directions.
     */
    private const val ID_KEY = "id"
    private const val NAME_KEY = "name"
    private const val NUMBER_KEY = "number"
    private const val LENGTH_KEY = "length"
    private const val COLUMN_POSITION_KEY = "column_position"
    private const val RANGE_POSITION_KEY = "range_position"
    private const val REFERENCE_DIMENSION_ID_KEY = "reference_dim_id"
    private const val LOCATION_KEY = "location"
    private const val HAS_CUSTOM_NAME_KEY = "custom_name"
    private const val IS_CUSTOMER_PLOT_KEY = "customer_plot"
    private const val IS_DELETED_KEY = "deleted"
    private const val HISTORY_ID_KEY = "history_id"
    private const val TRIAL_ID_KEY = "trial_id"
    private const val DATASET_ID_KEY = "dataset_id"
    private const val TREATMENT_ID_KEY = "treatment_id"
    private const val DIMENSIONS_KEY = "dimensions"

}
