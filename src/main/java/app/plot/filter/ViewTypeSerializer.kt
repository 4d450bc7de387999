/*
 * Encodes a ViewType as its Int value and decodes an Int back through ViewType.fromValue.
 */
package app.plot.filter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [ViewType] as its Int [ViewType.value].
 */
object ViewTypeSerializer : KSerializer<ViewType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ViewType", PrimitiveKind.INT)

    override fun serialize(
        encoder: Encoder,
        value: ViewType,
    ) {
        encoder.encodeInt(value.value)
    }

    /**
     * An Int that matches no entry, such as 2, makes fromValue throw IllegalArgumentException, so
     * decoding fails instead of falling back to a default.
     */
    override fun deserialize(decoder: Decoder): ViewType = ViewType.fromValue(decoder.decodeInt())
}
