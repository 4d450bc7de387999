/*
 * Marks an IntRange wrapper for JSON as a [first, last] pair.
 */
package app.plot.filter

import kotlinx.serialization.Serializable

@Serializable(with = IntRangeSerializer::class)
data class SerializableIntRange(val range: IntRange)
