/*
 * Fetches series data by running one storage query per dataset on the injected dispatcher and
 * returning the results keyed by each dataset's source id.
 */
package app.trial4

import app.chart.DatasetWithDetails
import app.data2.SeriesSource
import app.inappmessaging.storage.StorageDao
import app.plot.filter.OverviewFilterModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class FactDataSource(private val factStore: StorageDao,
                     private val dispatcher: CoroutineDispatcher) : SeriesSource {
    override suspend fun fetch(datasetsWithDetails: List<DatasetWithDetails>,
                               baseDataset: DatasetWithDetails?,
                               dimensionGroupIds: Collection<Int>,
                               plotFilter: OverviewFilterModel,
                               loadAllVisits: Boolean,
                               timing: String?): Map<Int, List<FactValueMeasurementValueDatasetViewModel>> {
        // Every query runs on the injected dispatcher, and the caller suspends until the whole map
        // is built.
        return withContext(dispatcher) {
            // With associate, the last pair wins on a duplicate key, so two datasets sharing a
            // source id keep only the later one's result; an empty dataset list gives an empty
            // map.
            datasetsWithDetails.associate {
                it.datasetSource.id to
                        factStore.queryStorage(it,
                                dimensionGroupIds,
                                baseDataset,
                                plotFilter,
                                loadAllVisits,
                                timing)
            }
        }
    }
}
