/*
 * Groups values into per-key lists, keeping keys in first-insertion order.
 */
package com.elberix.evrivel.quicktrialscore.trial

class Multimap<K, V>(
    map: Map<K, List<V>>
) {

    /**
     * Copies each input list, so later puts never change the caller's lists.
     */
    private val map: MutableMap<K, MutableList<V>> = LinkedHashMap<K, MutableList<V>>().also {
        for (entry in map) {
            it[entry.key] = entry.value.toMutableList()
        }
    }

    fun put(key: K, value: V) {
        map.getOrPut(key) { mutableListOf() }.add(value)
    }

    operator fun get(key: K): List<V>? = map[key]

    fun keys() = map.keys
}
