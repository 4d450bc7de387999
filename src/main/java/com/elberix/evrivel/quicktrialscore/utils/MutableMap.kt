/*
 * Returns the value for key, computing and storing defaultValue only when the key is missing or
 * mapped to null.
 */
package com.elberix.evrivel.quicktrialscore.utils

fun <K, V> MutableMap<K, V>.setIfAbsent(key: K, defaultValue: () -> V): V {
    return when (val existingValue = this[key]) {
        null -> {
            val defaultValue = defaultValue()
            this[key] = defaultValue
            defaultValue
        }

        else -> existingValue
    }
}
