/*
 * Extension readers that pull typed primitive values out of kotlinx JsonObject fields. The strict
 * getters go through getJsonPrimitive, so a missing key throws SerializationException. The
 * Optional variants still require the key but turn a JSON null into null. The OrNullIfAbsent
 * variants also return null for a missing key.
 */
package com.elberix.evrivel.quicktrialscore.networking.models

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A present key whose value is an object or array still fails, inside jsonPrimitive rather than
 * here.
 */
private fun JsonObject.getJsonPrimitive(key: String): JsonPrimitive {
    return (this[key] ?: throw SerializationException("Missing '$key' field")).jsonPrimitive
}

fun JsonObject.getString(key: String): String {
    return this.getJsonPrimitive(key).content
}

fun JsonObject.getOptionalString(key: String): String? {
    return this.getJsonPrimitive(key).contentOrNull
}

fun JsonObject.getInt(key: String): Int {
    return this.getJsonPrimitive(key).int
}

fun JsonObject.getOptionalInt(key: String): Int? {
    // intOrNull also yields null for text that is not an integer, such as "1.5", instead of
    // throwing.
    return this.getJsonPrimitive(key).intOrNull
}

fun JsonObject.getBoolean(key: String): Boolean {
    return this.getJsonPrimitive(key).boolean
}

fun JsonObject.getDouble(key: String): Double {
    return this.getJsonPrimitive(key).double
}

fun JsonObject.getOptionalDouble(key: String): Double? {
    return this.getJsonPrimitive(key).doubleOrNull
}

// Get Any value or null if field is missing or value is JsonNull
// Use when value could be absent or set to null
fun JsonObject.getStringOrNullIfAbsent(key: String): String? {
    return if(this[key] is JsonNull)
        null
    else
        this[key]?.jsonPrimitive?.content
}

fun JsonObject.getIntOrNullIfAbsent(key: String): Int? {
    return if(this[key] is JsonNull)
        null
    else
        this[key]?.jsonPrimitive?.content?.toInt()
}

fun JsonObject.getDoubleOrNullIfAbsent(key: String): Double? {
    return if(this[key] is JsonNull)
        null
    else
        this[key]?.jsonPrimitive?.content?.toDouble()
}
