package app.plot.filter

import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.Lookup
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.ScheduleDao
import app.inappmessaging.storage.SyncDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Default `TrialDataSource` that reads the ids of every filter dimension
 * from the local stores.
 *
 * Selective-sync gate: when [selectiveSyncEnabledProvider] returns
 * `true`, the ids are read from [trialIndexStore]; otherwise from the
 * store of the respective dimension.
 */
class TrialFilterSource(
    private val scheduledVisitStore: ImpressionDao,
    private val trialIndexStore: ScheduleDao,
    private val trialStore: ExperimentDao,
    private val customerStore: Lookup,
    private val partnerStore: ReaderMarker,
    private val siteStore: EventDao,
    private val dimensionStore: SyncDao,
    private val selectiveSyncEnabledProvider: () -> Boolean,
    private val dispatcher: CoroutineDispatcher,
) : TrialDataSource {
    /**
     * Under selective sync each dimension reads a different trialIndexStore list; swapping these
     * calls would move ids between dimensions.
     */
    private fun dimensionIds(): List<Int> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listExpiredSchedules()
        } else {
            dimensionStore.listPendingSync()
        }

    private fun customerIds(): List<Int> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listQueuedSchedules()
        } else {
            customerStore.listAll()
        }

    private fun partnerIds(): List<Int> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listSchedules()
        } else {
            partnerStore.listReadable()
        }

    private fun siteIds(): List<Int> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listDueSchedules()
        } else {
            siteStore.listPending()
        }

    private fun trialStoreIds(): List<Int> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listActiveSchedules()
        } else {
            trialStore.listRunningExperiments()
        }

    /**
     * Visits ignore the selective-sync gate and always come from scheduledVisitStore.
     */
    private fun visitIds(): List<Int> = scheduledVisitStore.listAll()

    /**
     * All six reads run on dispatcher, in the order the arguments are written.
     */
    override suspend fun loadAll(): TrialDataSource.LoadAllResult =
        withContext(dispatcher) {
            // The provider is queried once per dimension, so a flag change during the load can mix
            // gated and ungated sources in one result.
            TrialDataSource.LoadAllResult(
                trialStoreIds = trialStoreIds(),
                dimensionIds = dimensionIds(),
                siteIds = siteIds(),
                partnerIds = partnerIds(),
                customerIds = customerIds(),
                visitIds = visitIds(),
            )
        }
}
