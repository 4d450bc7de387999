/*
 * Pairs each dataset's source with the storage flags that factStore queries for that dataset,
 * using the caller's filters, hierarchy flag and site code.
 */
package app.api.requests

import app.chart.TrialAndDatasetDetails
import app.inappmessaging.storage.StorageDao
import app.plot.filter.OverviewFilterModel

class MeasurementMapper(
    private val factStore: StorageDao,
) : ResultProvider {
    override suspend fun provide(details: TrialAndDatasetDetails, filters: OverviewFilterModel, hierarchy: Boolean, siteCode: String):
        Map<DatasetSource, List<OverviewStorageViewFlag>> {
        // If two datasets share a source, associate keeps only the flags of the later one.
        val storageGroups = details.datasetsWithDetails.associate { it.datasetSource to factStore.queryStorageFlags(it, filters, hierarchy, siteCode) }
        return storageGroups
    }
}
