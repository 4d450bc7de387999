/*
 * Loads plots for a dataset on the injected dispatcher, then renames each plot dimension. First it
 * collects the distinct dimension ids across all plots. It sends those ids, together with the
 * dataset's dimension meta ids, to the counter store, which returns names keyed by dimension id.
 * Each dimension then takes the name found for its id, or its anonymizedCode when none is found.
 */
package app.trial4

import app.chart.DatasetWithDetails
import app.data2.IndexSource
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.TrialPlot
import app.models.DatasetDimensionMetaModel
import app.plot.filter.OverviewFilterModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class PlotDataSource(private val plotStore: AnalyticsDao, private val datasetDimensionMetaStore: CounterDao, private val dispatcher: CoroutineDispatcher) :
    IndexSource {
    override suspend fun queryPlots(dataset: DatasetWithDetails, datasetDimensionMetas: List<DatasetDimensionMetaModel>, filterModel: OverviewFilterModel, withDetails: Boolean, siteId: String, maxRows: Int) = withContext(
        dispatcher) {

        val plots = plotStore.queryAnalyticsList(dataset, datasetDimensionMetas, filterModel, withDetails, siteId, maxRows)
        // The inner `it` is a dimension, not a plot. `toSet` removes repeated ids so that each id
        // goes into the lookup only once.
        val plotDimensionIds = plots.flatMap { it.dimensions.map { it.plotDimension.id} }.toSet()

        val ids = datasetDimensionMetas.map { it.id }
        val lookups = datasetDimensionMetaStore.queryCountsByPairs(ids, plotDimensionIds)

        // When the lookup is empty, the plots are returned unchanged and keep their current names,
        // rather than having every name replaced by anonymizedCode.
        if(lookups.isEmpty()) plots
        else {
            plots.map {
                it.copy(
                    dimensions = it.dimensions.map {

                        // A dimension whose id is missing from `lookups` falls back to its own
                        // anonymizedCode.
                        it.copy(
                            dimensionName = lookups[it.plotDimension.id] ?: it.anonymizedCode
                        )
                    }
                )
            }
        }
    }
}
