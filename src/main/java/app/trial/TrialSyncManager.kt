/*
 * Loads a trial's detail state once, in the background, as soon as the manager is built, and
 * exposes it as a read-only state flow. The flow starts at loading and ends at either success or
 * error.
 */
package app.trial

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.chart.DataState
import app.chart.TrialDetailDataModel
import app.inappmessaging.storage.ExperimentDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class TrialSyncManager(
    private val trialStore: ExperimentDao,
    private val logger: Logger,
    private val retryLimit: Int,
    dispatcher: CoroutineDispatcher
) {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    private val mutableState = MutableStateFlow<DataState<TrialDetailDataModel>>(DataState.DataStateLoading)

    val state: StateFlow<DataState<TrialDetailDataModel>> = mutableState.asStateFlow()

    /**
     * Nothing here restarts the load, so callers can only observe state.
     */
    init {
        scope.launch {
            try {
                mutableState.value = DataState.DataStateSuccess(
                    trialStore.getExperimentState(retryLimit)
                )
            } catch (e: Exception) {
                // Any exception is logged and reported, then becomes an error state instead of
                // escaping the coroutine.
                logger.logError(throwable = e)
                logger.log(AnalyticEvent.trialDetailsLoadFailed(exception = e, trialId = retryLimit))
                mutableState.value = DataState.DataStateError(e)
            }
        }
    }
}
