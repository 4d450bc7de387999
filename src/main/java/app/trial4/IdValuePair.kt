/*
 * Serializable string id/value pair whose hand-written equals, hashCode and toString compare and
 * print both fields.
 */
package app.trial4

import kotlinx.serialization.Serializable

@Serializable
class IdValuePair(
    val id: String,
    val value: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdValuePair) return false

        if (id != other.id) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Mixes both field hashes with multiplier 31, keeping hashes consistent with equals.
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "IdValuePair(id=$id, value=$value)"
    }
}
