/*
 * Converts nullable dates to and from ISO text, writing null as a fixed placeholder date so that
 * the encoded value is always a non-null string.
 */
package app.syncdata

import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class LocalDateSerializer : KSerializer<LocalDate?> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate?) {
        encoder.encodeString(value?.toString() ?: "0000-01-01")
    }

    // "0000-01-01" stands for a missing date
    override fun deserialize(decoder: Decoder): LocalDate? {
        val dateString = decoder.decodeString()
        if (dateString == "0000-01-01") {
            return null
        }
        // Any other string goes to LocalDate.parse, which throws on text that is not an ISO
        // yyyy-MM-dd date.
        return LocalDate.parse(dateString)
    }
}
