/*
 * Copies a map into a LinkedHashMap ordered by ascending key.
 */
package app.core

fun <K : Comparable<K>, V> Map<K, V>.sortByKey(): Map<K, V> =
    toList().sortedWith { o1, o2 -> compareValues(o1.first, o2.first) }.toMap(LinkedHashMap())
