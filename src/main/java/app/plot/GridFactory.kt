/*
 * Builds a PlotGridModel for one trial, site and master dataset, passing on the stores, id
 * generator, message resolver, logger and dispatcher it was given, so callers supply only the
 * per-call values.
 */
package app.plot

import kotlinx.coroutines.CoroutineDispatcher
import analytics.tracking.Logger
import app.chart.DatasetWithDetails
import app.core.IdGenerator
import app.core.MessageResolver
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.SetDao
import app.models.TrialModel

class GridFactory(
    private val datasetStore: SetDao,
    private val plotStore: AnalyticsDao,
    private val treatmentStore: RateLimitDao,
    private val uuidProvider: IdGenerator,
    private val stringProvider: MessageResolver,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) {
    /**
     * Each call makes a new model, and every model it creates shares the same injected
     * collaborators.
     */
    fun create(
        trial: TrialModel,
        masterDataset: DatasetWithDetails,
        siteId: String
    ): PlotGridModel =
        PlotGridModel(
            datasetStore,
            plotStore,
            treatmentStore,
            uuidProvider,
            stringProvider,
            logger,
            trial,
            siteId,
            masterDataset,
            dispatcher
        )
}
