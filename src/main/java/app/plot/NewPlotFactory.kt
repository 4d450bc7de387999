package app.plot

import app.cash.sqldelight.Transacter
import app.chart.DatasetWithDetails
import app.core.IdGenerator
import app.core.MessageResolver
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.SyncDao
import app.models.DimensionModel
import app.models.PlotModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Builds a NewPlotViewModel on the injected dispatcher. It finds the dataset pair matching the
 * requested meta id and gathers plot-related records for the trial from the analytics and
 * experiment stores. It then asks the dimension store for a page of entries based on those records
 * and keeps only the DimensionModel results as selectable options. The resulting view model shares
 * the factory's stores, transacter and dispatcher.
 */
class NewPlotFactory(
    private val uuidProvider: IdGenerator,
    private val stringProvider: MessageResolver,
    private val trialStore: ExperimentDao,
    private val plotStore: AnalyticsDao,
    private val dimensionStore: SyncDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val transacter: Transacter,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Suspends the caller while every store read runs on the injected dispatcher.
     */
    suspend fun createViewModel(
        datasetWithDetails: DatasetWithDetails,
        templatePlot: PlotModel,
        datasetDimensionMetaId: Int,
    ): NewPlotViewModel =
        withContext(dispatcher) {
            val datasetDimension =
                datasetWithDetails.datasetDimensionMetaToDimensionMetas.firstOrNull {
                    it.first.id == datasetDimensionMetaId
                }

            val trialId = datasetWithDetails.dataset.trialId
            // A missing match falls back to order 0 here and to category id 0 below, so the
            // queries still run instead of failing.
            val dimensionMetaOrder = datasetDimension?.first?.order ?: 0
            val newPlots =
                plotStore.listAnalyticsRange(
                    trialId,
                    dimensionMetaOrder,
                )

            val landmarkAnalytics =
                plotStore.collectAnalytics(
                    trialId,
                    dimensionMetaOrder,
                    templatePlot,
                )

            // The concatenation keeps its order: range results first, then the trial's
            // experiments, then the template-based analytics. Duplicates are not removed.
            val allPlots =
                (
                    newPlots + trialStore.listExperimentsById(trialId)
                ) + landmarkAnalytics
            val datasetCategory = datasetDimension?.second?.id ?: 0
            // filterIsInstance drops page entries that are not DimensionModel, so the options list
            // can be shorter than the page.
            val dimensions =
                dimensionStore
                    .listSyncPage(allPlots, datasetCategory)
                    .filterIsInstance<DimensionModel>()

            // CreatePlotData repeats the same dataset lookup by datasetDimensionMetaId to derive
            // its own values.
            NewPlotViewModel(
                uuidProvider,
                stringProvider,
                dimensionStore,
                datasetDimensionMetaStore,
                plotStore,
                CreatePlotData(
                    datasetWithDetails = datasetWithDetails,
                    templatePlot = templatePlot,
                    datasetDimensionMetaId = datasetDimensionMetaId,
                    dimensionOptions = dimensions,
                ),
                transacter,
                dispatcher,
            )
        }
}
