/*
 * Each createCache call returns a new DimensionMapCache over the same two stores, so every
 * returned cache holds its own maps.
 */
package app.sync5

class DimensionMapCacheFactory(
    private val brameTorStore: app.inappmessaging.storage.GroupDao,
    private val datasetDimensionMetaStore: app.inappmessaging.storage.CounterDao
) {
    fun createCache(): DimensionMapCache {
        return DimensionMapCache(brameTorStore, datasetDimensionMetaStore)
    }
}
