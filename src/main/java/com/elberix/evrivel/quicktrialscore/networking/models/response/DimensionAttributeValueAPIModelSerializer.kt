/*
 * Converts between the DimensionAttributeValueAPIModel subtypes and a flat record holding an
 * integer id plus six optional value fields. The descriptor's element order fixes indices 0–6, and
 * the decode branches and encode calls must use those same indices. Deserialize collects whatever
 * fields arrive, requires the id, and picks the subtype from the first non-null value field in a
 * fixed priority. Serialize writes the id and then only the one field that matches the runtime
 * subtype, so its output decodes back to that same subtype.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure

object DimensionAttributeValueAPIModelSerializer : KSerializer<DimensionAttributeValueAPIModel> {
    /**
     * The getter builds a new descriptor on every access. Element position is the index both
     * methods use: id is 0, value_string is 1, and so on up to value_choice_id at 6.
     */
    override val descriptor: SerialDescriptor
        get() = buildClassSerialDescriptor("DimensionAttributeValueAPIModel") {
            element<Int>("id")
            // The value fields are optional so that a record may carry only the one field that
            // applies to it.
            element<String>("value_string", isOptional = true)
            element<Double>("value_numeric", isOptional = true)
            element<LocalDate>("value_date", isOptional = true)
            element<Instant>("value_timestamp", isOptional = true)
            element<List<Double>>("value_gps_point", isOptional = true)
            element<Int>("value_choice_id", isOptional = true)
        }

    /**
     * Fields can arrive in any order, and any field that is absent stays null. If the same key
     * appears twice, the later value overwrites the earlier one.
     */
    override fun deserialize(decoder: Decoder): DimensionAttributeValueAPIModel {
        return with(decoder.beginStructure(descriptor)) {
            var id: Int? = null
            var valueString: String? = null
            var valueNumeric: Double? = null
            var valueDate: LocalDate? = null
            var valueTimestamp: Instant? = null
            var valueGpsPoint: List<Double>? = null
            var valueChoiceId: Int? = null

            while (true) {
                // An index outside 0..6 is rejected rather than skipped, so it fails the whole
                // decode.
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> id = decodeIntElement(descriptor, 0)
                    1 -> valueString = decodeStringElement(descriptor, 1)
                    2 -> valueNumeric = decodeDoubleElement(descriptor, 2)
                    3 -> valueDate = decodeSerializableElement(descriptor, 3, LocalDate.serializer())
                    4 -> valueTimestamp = decodeSerializableElement(descriptor, 4, Instant.serializer())
                    5 -> valueGpsPoint = decodeSerializableElement(descriptor, 5, ListSerializer(Double.serializer()))
                    6 -> valueChoiceId = decodeIntElement(descriptor, 6)
                    else -> throw SerializationException("Unknown index $index")
                }
            }
            // The structure is closed before validation, so a missing id or a missing value is
            // reported only after all input has been read.
            endStructure(descriptor)

            // Without an id the record is rejected, even when a value field is present.
            if (id == null) {
                throw SerializationException("Missing id")
            }
            // The first present value field decides the concrete attribute type
            when {
                // The checks run in this order: string, numeric, date, timestamp, GPS list, choice
                // id. For example, input with value_string "a" and value_numeric 2.0 becomes the
                // string subtype, and the 2.0 is dropped.
                valueString != null -> DimensionAttributeValueAPIModel.DimensionAttributeStringValueAPIModel(id, valueString)
                valueNumeric != null -> DimensionAttributeValueAPIModel.DimensionAttributeNumericValueAPIModel(
                    id,
                    valueNumeric
                )
                valueDate != null -> DimensionAttributeValueAPIModel.DimensionAttributeDateValueAPIModel(id, valueDate)
                valueTimestamp != null -> DimensionAttributeValueAPIModel.DimensionAttributeTimestampValueAPIModel(id, valueTimestamp)
                // Only presence is checked here, so an empty list still selects the location
                // subtype.
                valueGpsPoint != null -> DimensionAttributeValueAPIModel.DimensionAttributeLocationValueAPIModel(id, valueGpsPoint)
                // If all six value fields are null, the else branch throws "Unknown attribute
                // type".
                valueChoiceId != null -> DimensionAttributeValueAPIModel.DimensionAttributeChoiceValueAPIModel(id, valueChoiceId)
                else -> throw SerializationException("Unknown attribute type")
            }
        }
    }

    /**
     * The id is always written first at index 0. After it comes exactly one value element, chosen
     * by the runtime type in the when below.
     */
    override fun serialize(encoder: Encoder, value: DimensionAttributeValueAPIModel) {
        encoder.encodeStructure(descriptor) {
            encodeIntElement(descriptor, 0, value.id)
            when (value) {
                is DimensionAttributeValueAPIModel.DimensionAttributeStringValueAPIModel ->
                    encodeStringElement(
                        descriptor,
                        1,
                        value.value
                    )

                is DimensionAttributeValueAPIModel.DimensionAttributeNumericValueAPIModel ->
                    encodeDoubleElement(
                        descriptor,
                        2,
                        value.value
                    )

                is DimensionAttributeValueAPIModel.DimensionAttributeDateValueAPIModel -> encodeSerializableElement(
                    descriptor,
                    3,
                    LocalDate.serializer(),
                    value.value
                )

                is DimensionAttributeValueAPIModel.DimensionAttributeTimestampValueAPIModel -> encodeSerializableElement(
                    descriptor,
                    4,
                    Instant.serializer(),
                    value.value
                )

                is DimensionAttributeValueAPIModel.DimensionAttributeLocationValueAPIModel -> encodeSerializableElement(
                    descriptor,
                    5,
                    ListSerializer(Double.serializer()),
                    value.value
                )
                is DimensionAttributeValueAPIModel.DimensionAttributeChoiceValueAPIModel ->
                    encodeIntElement(descriptor, 6, value.value)
            }
        }
    }
}
