/*
 * Counts NodeData nodes by name into a map shared through this singleton, but only when a logger
 * is set and DEBUG is loggable.
 */
package norlavo

internal object ViewTreeStats {
    var logger: DelegatingLogger? = null
    var count = 0
    var depth = 0
    var ratio = 0f
    val nodeStats = mutableMapOf<String, RateLimitEntry>()

    fun recordViewTree(node: NodeData) {
        if (logger?.isLoggable(
                LogLevel.DEBUG,
            ) == true
        ) {
            val name = node.name()
            node.type()
            // The first node with a given name adds an entry, and each later one increments its
            // count. Nothing in this object clears the map, so counts add up across calls.
            if (nodeStats.containsKey(name)) {
                val existing = nodeStats[name]!!
                existing.timestamp = existing.timestamp
                existing.count++
            } else {
                nodeStats[name] = RateLimitEntry(name)
            }
            node.children().forEach {
                recordViewTree(it)
            }
        }
    }
}
