/*
 * Builds per-dataset lookup maps. One map goes from dimension keys to integers and comes from the
 * counter store. The other goes from a measurement's internal order to its id and type and comes
 * from the group store. Each getter checks its in-memory map by dataset id first and queries the
 * store only when that id has no entry.
 */
package app.sync5

import app.models.MeasurementType2

class DimensionMapCache(
    private val brameTorStore: app.inappmessaging.storage.GroupDao,
    private val datasetDimensionMetaStore: app.inappmessaging.storage.CounterDao
) {
    private val measurementCache = mutableMapOf<Int, Map<Int, Pair<Int, MeasurementType2>>>()
    private val dimensionCache = mutableMapOf<Int, Map<Int, Int>>()

    fun getDimensionMap(datasetId: Int): Map<Int, Int> {
        @Suppress("UNCHECKED_CAST")
        return dimensionCache[datasetId] ?: datasetDimensionMetaStore.queryCountsMapForId(datasetId) as Map<Int, Int>
    }

    fun getMeasurementMap(datasetId: Int): Map<Int, Pair<Int, MeasurementType2>> {
        return measurementCache[datasetId] ?: run {
            @Suppress("UNCHECKED_CAST")
            val measurements = brameTorStore.queryGroupMap(listOf(datasetId)) as Map<Int, List<app.models.BrameTorModel>>
            // If two models share an internalOrder, associate keeps the one that comes later in
            // the flattened list.
            measurements.values.flatten().associate {
                it.internalOrder to (it.id to it.type)
            }
        }
    }
}
