/*
 * Gets a key's value, computing and storing a default when it is missing or null.
 */
package app.core

fun <K, V> MutableMap<K, V>.getOrPut(key: K, defaultValue: () -> V): V =
    get(key) ?: defaultValue().also { put(key, it) }
