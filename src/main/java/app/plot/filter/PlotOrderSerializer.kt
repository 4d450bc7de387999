/*
 * Writes a PlotOrder as its integer value and reads it back through PlotOrder.fromValue.
 */
package app.plot.filter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PlotOrderSerializer : KSerializer<PlotOrder> {
    override val descriptor = PrimitiveSerialDescriptor("PlotOrder", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: PlotOrder) {
        // Stores the fixed number, not the enum name.
        encoder.encodeInt(value.value)
    }

    override fun deserialize(decoder: Decoder): PlotOrder {
        // A stored 2 throws IllegalArgumentException.
        return PlotOrder.fromValue(decoder.decodeInt())
    }
}
