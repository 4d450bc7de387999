/*
 * Reads and writes a DimensionAttributeValue as one flat object that holds a required id and one
 * typed value field, where the subtype decides which field is used. The descriptor lists seven
 * elements, and both directions refer to them by position. On reading, deserialize gathers
 * whichever elements are present and then picks the subtype. On writing, serialize emits the id
 * followed by the one element that matches the subtype. If the order of the descriptor elements
 * changes, the index numbers in both when blocks must change with it.
 */
package networking.models.response

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DimensionAttributeValueSerializer : KSerializer<DimensionAttributeValue> {
    /**
     * This getter builds a new descriptor on every access, and deserialize reads it once for each
     * element.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("DimensionAttributeValueAPIModel") {
            element("id", Int.serializer().descriptor)
            element("value_string", String.serializer().descriptor, isOptional = true)
            element("value_numeric", Double.serializer().descriptor, isOptional = true)
            element("value_date", LocalDate.serializer().descriptor, isOptional = true)
            element("value_timestamp", Instant.serializer().descriptor, isOptional = true)
            // A GPS point is a list of doubles, and no length is enforced on it here.
            element("value_gps_point", ListSerializer(Double.serializer()).descriptor, isOptional = true)
            element("value_choice_id", Int.serializer().descriptor, isOptional = true)
        }

    override fun deserialize(decoder: Decoder): DimensionAttributeValue {
        val input = decoder.beginStructure(descriptor)

        var id: Int? = null
        var valueString: String? = null
        var valueNumeric: Double? = null
        var valueDate: LocalDate? = null
        var valueTimestamp: Instant? = null
        var valueGps: List<Double>? = null
        var valueChoiceId: Int? = null

        // Elements can arrive in any order, and any element that is absent leaves its variable
        // null.
        loop@ while (true) {
            when (val index = input.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> {
                    input.endStructure(descriptor)
                    // The id is the only required element, so input without it is rejected even
                    // when a value field is present.
                    val attrId = id ?: throw SerializationException("Missing id")
                    // If several value fields are present, the first non-null one wins, in the
                    // order string, numeric, date, timestamp, GPS, choice. For example,
                    // {"id":3,"value_numeric":2.5,"value_choice_id":7} yields NumericValueModel(3,
                    // 2.5).
                    return when {
                        valueString  != null -> DimensionAttributeValue.StringValueModel(attrId, valueString)
                        valueNumeric != null -> DimensionAttributeValue.NumericValueModel(attrId, valueNumeric)
                        valueDate    != null -> DimensionAttributeValue.DateValueModel(attrId, valueDate)
                        valueTimestamp != null -> DimensionAttributeValue.TimestampValueModel(attrId, valueTimestamp)
                        valueGps     != null -> DimensionAttributeValue.LocationValueModel(attrId, valueGps)
                        else         -> DimensionAttributeValue.ChoiceValueModel(attrId, valueChoiceId ?: throw SerializationException("Unknown attribute type"))
                    }
                }
                0 -> id = input.decodeIntElement(descriptor, 0)
                1 -> valueString = input.decodeStringElement(descriptor, 1)
                2 -> valueNumeric = input.decodeDoubleElement(descriptor, 2)
                // Date, timestamp and GPS are decoded as nullable, so an explicit null leaves the
                // field unset and passes the choice on to the next candidate type.
                3 -> valueDate = input.decodeNullableSerializableElement(descriptor, 3, LocalDate.serializer())
                4 -> valueTimestamp = input.decodeNullableSerializableElement(descriptor, 4, Instant.serializer())
                5 -> valueGps = input.decodeNullableSerializableElement(descriptor, 5, ListSerializer(Double.serializer()))
                6 -> valueChoiceId = input.decodeIntElement(descriptor, 6)
                else -> throw SerializationException("Unknown index $index")
            }
        }
    }

    override fun serialize(encoder: Encoder, value: DimensionAttributeValue) {
        val output = encoder.beginStructure(descriptor)
        // The id is written first for every subtype, and only one value element follows it.
        output.encodeIntElement(descriptor, 0, value.id)

        when (value) {
            is DimensionAttributeValue.StringValueModel ->
                output.encodeStringElement(descriptor, 1, value.value)
            is DimensionAttributeValue.NumericValueModel ->
                output.encodeDoubleElement(descriptor, 2, value.value)
            is DimensionAttributeValue.DateValueModel ->
                output.encodeSerializableElement(descriptor, 3, LocalDate.serializer(), value.value)
            is DimensionAttributeValue.TimestampValueModel ->
                output.encodeSerializableElement(descriptor, 4, Instant.serializer(), value.value)
            is DimensionAttributeValue.LocationValueModel ->
                output.encodeSerializableElement(descriptor, 5, ListSerializer(Double.serializer()), value.value)
            is DimensionAttributeValue.ChoiceValueModel -> {
                output.encodeIntElement(descriptor, 6, value.value)
            }
        }
        // The structure is closed after the single value element, so the output never holds more
        // than two fields.
        output.endStructure(descriptor)
    }
}
