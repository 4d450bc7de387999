package app.sync5

import java.util.UUID

class DimensionMapCache(
    private val brameTorStore: app.inappmessaging.storage.GroupDao,
    private val datasetDimensionMetaStore: app.inappmessaging.storage.CounterDao
) {
    private val measurementCache = mutableMapOf<Int, Map<Int, Pair<UUID, String?>>>()
    private val dimensionCache = mutableMapOf<Int, Map<UUID?, Int>>()

    fun getDimensionMap(datasetId: Int): Map<UUID?, Int> {
        return dimensionCache[datasetId] ?: datasetDimensionMetaStore.queryCountsMapForId(datasetId)
    }

    fun getMeasurementMap(datasetId: Int): Map<Int, Pair<UUID, String?>> {
        return measurementCache[datasetId] ?: run {
            val measurements = brameTorStore.queryGroupMap(listOf(datasetId))
            // If two measurements share an internalOrder, associate keeps the last one, so each
            // order value maps to a single id and type.
            measurements.values.flatten().associate {
                it.internalOrder to (it.id to it.type)
            }
        }
    }
}
