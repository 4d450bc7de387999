/*
 * Holds the storage objects, the logger and the dispatcher once, and hands subsets of them to new
 * request sources, each limited to a list of trial ids the caller chooses. newVisitPlotSource
 * builds a VisitPlotSource that reads the fact, group, set and counter stores. newPlotViewSource
 * builds a DefaultTotalMeasurementsCounter that reads the set, counter, table, impression,
 * campaign and analytics stores. Both share the same logger and dispatcher.
 */
package app.api.requests

import analytics.tracking.Logger
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.TableDao
import kotlinx.coroutines.CoroutineDispatcher

class PlotSourceFactory(
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val dimensionMetaStore: TableDao,
    private val scheduledVisitStore: ImpressionDao,
    private val scheduledVisitObservationStore: CampaignDao,
    private val brameTorStore: GroupDao,
    private val factStore: StorageDao,
    private val plotStore: AnalyticsDao,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Each call builds a new VisitPlotSource, which starts its own refresh coroutine when it is
     * constructed, so two calls for the same trials load the data twice.
     */
    fun newVisitPlotSource(trialIds: List<Int>): ApiRequests {
        return VisitPlotSource(
            factStore = factStore,
            brameTorStore = brameTorStore,
            datasetStore = datasetStore,
            datasetDimensionMetaStore = datasetDimensionMetaStore,
            logger = logger,
            trialIds = trialIds,
            dispatcher = dispatcher,
        )
    }
    /**
     * Returns a new counter on every call, typed as BooleanApiRequests rather than ApiRequests;
     * factStore and brameTorStore are not passed to it.
     */
    fun newPlotViewSource(trialIds: List<Int>): BooleanApiRequests {
        return DefaultTotalMeasurementsCounter(
            datasetStore = datasetStore,
            datasetDimensionMetaStore = datasetDimensionMetaStore,
            dimensionMetaStore = dimensionMetaStore,
            scheduledVisitStore = scheduledVisitStore,
            scheduledVisitObservationStore = scheduledVisitObservationStore,
            plotStore = plotStore,
            logger = logger,
            trialIds = trialIds,
            dispatcher = dispatcher,
        )
    }
}
