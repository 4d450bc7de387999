/*
 * Reads typed values from a parsed JSON object by key. The OrNull readers return null when the key
 * is absent or holds JSON null. The Required readers throw SerializationException when the key is
 * absent, although some of them still return null for a present but null value.
 */
package app.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonObject.getRequiredBoolean(key: String): Boolean =
    getRequiredPrimitive(key).boolean

internal fun JsonObject.getDoubleOrNull(key: String): Double? {
    val element = this[key]
    if (element is JsonNull) return null
    val prim = element?.jsonPrimitive ?: return null
    // This parses the raw text, so a quoted "2.5" also yields 2.5. Non-numeric text throws
    // NumberFormatException rather than returning null.
    return prim.content.toDouble()
}

internal fun JsonObject.getRequiredInt(key: String): Int =
    getRequiredPrimitive(key).int

internal fun JsonObject.getIntOrNull(key: String): Int? {
    val element = this[key]
    if (element is JsonNull) return null
    val prim = element?.jsonPrimitive ?: return null
    return prim.content.toInt()
}

/**
 * A JSON null passes this check because JsonNull is itself a primitive. An object or array value
 * throws from jsonPrimitive.
 */
private fun JsonObject.getRequiredPrimitive(key: String): JsonPrimitive =
    this[key]?.jsonPrimitive
        ?: throw SerializationException("Missing '$key' field")

internal fun JsonObject.getRequiredDouble(key: String): Double? =
    getRequiredPrimitive(key).doubleOrNull

internal fun JsonObject.getRequiredInteger(key: String): Int? =
    getRequiredPrimitive(key).intOrNull

internal fun JsonObject.getRequiredString(key: String): String? =
    getRequiredPrimitive(key).contentOrNull

/**
 * Unlike getRequiredString, this returns a JSON null as the text null.
 */
internal fun JsonObject.getRequiredContent(key: String): String =
    getRequiredPrimitive(key).content

internal fun JsonObject.getStringOrNull(key: String): String? {
    val element = this[key]
    if (element is JsonNull) return null
    val prim = element?.jsonPrimitive ?: return null
    return prim.content
}
