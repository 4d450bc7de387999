/*
 * Builds a MeasurementSession for a trial id. The injected stores, permission provider and
 * dispatcher are shared across sessions, while each call creates two fresh counter sources. Each
 * invocation starts a new session, and so a new load, for that trial.
 */
package app.session

import app.api.requests.PlotSourceFactory
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.SetDao
import kotlinx.coroutines.CoroutineDispatcher
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface

class MeasurementSessionFactory(
    private val trialStore: ExperimentDao,
    private val plotStore: AnalyticsDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val datasetStore: SetDao,
    private val trialPermissionHandler: TrialDetailProviderInterface,
    private val counterFactory: PlotSourceFactory,
    private val dispatcher: CoroutineDispatcher
) {
    operator fun invoke(trialId: Int): MeasurementSession {
        return MeasurementSession(
            trialStore = trialStore,
            plotStore = plotStore,
            datasetStore = datasetStore,
            datasetDimensionMetaStore = datasetDimensionMetaStore,
            trialPermissionHandler = trialPermissionHandler,
            totalMeasurementsCounter = counterFactory.newPlotViewSource(listOf(trialId)),
            takenMeasurementsCounter = counterFactory.newVisitPlotSource(listOf(trialId)),
            index = trialId,
            dispatcher = dispatcher
        )
    }
}
