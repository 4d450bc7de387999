/*
 * Lets an IntRange be stored as a two-element JSON integer array of first and last, by delegating
 * to a list-of-Int serializer in both directions.
 */
package app.plot.filter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object IntRangeSerializer : KSerializer<SerializableIntRange> {

    private val listSerializer = ListSerializer(Int.serializer())

    /**
     * The list serializer's descriptor is reused, so the schema reports a plain integer list.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): SerializableIntRange {
        val list = listSerializer.deserialize(decoder)
        // Any other length is rejected, so [4] or [1,2,3] fails rather than guessing bounds.
        if (list.size != 2) throw SerializationException("expected list of size 2 for IntRange, got ${list.size}")
        // For example [3,7] becomes 3..7, and [5,2] becomes an empty range that still writes back
        // as [5,2].
        return SerializableIntRange(IntRange(list[0], list[1]))

    }

    override fun serialize(encoder: Encoder, value: SerializableIntRange) {
        listSerializer.serialize(encoder, listOf(value.range.first, value.range.last))
    }
}
