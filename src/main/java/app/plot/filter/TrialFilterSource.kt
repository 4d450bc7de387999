/*
 * Builds the lists that fill each filter dimension by reading local stores on a given dispatcher.
 * loadAll runs six private helpers one after another inside withContext and packs their lists into
 * a LoadAllResult. Five of the helpers check selectiveSyncEnabledProvider and read either the
 * trial index store or their own dimension store. Visits always come from the scheduled visit
 * store.
 */
package app.plot.filter

import app.inappmessaging.storage.EventDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.Lookup
import app.inappmessaging.storage.ReaderMarker
import app.inappmessaging.storage.ScheduleDao
import app.inappmessaging.storage.SyncDao
import app.trial4.IdValuePair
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
@Suppress("UNCHECKED_CAST")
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
     * These are the crop entries, because loadAll passes this list as crops. With selective sync
     * on, it reads expired schedules from the index store; otherwise it reads pending-sync entries
     * from the dimension store.
     */
    private fun dimensionIds(): List<IdValuePair> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listExpiredSchedules() as List<IdValuePair>
        } else {
            dimensionStore.listPendingSync() as List<IdValuePair>
        }

    /**
     * Customer entries come from queued schedules under selective sync; otherwise they are every
     * entry of the customer lookup.
     */
    private fun customerIds(): List<IdValuePair> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listQueuedSchedules() as List<IdValuePair>
        } else {
            customerStore.listAll() as List<IdValuePair>
        }

    private fun partnerIds(): List<IdValuePair> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listSchedules() as List<IdValuePair>
        } else {
            partnerStore.listReadable() as List<IdValuePair>
        }

    private fun siteIds(): List<IdValuePair> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listDueSchedules() as List<IdValuePair>
        } else {
            siteStore.listPending() as List<IdValuePair>
        }

    private fun trialStoreIds(): List<IdValuePair> =
        if (selectiveSyncEnabledProvider()) {
            trialIndexStore.listActiveSchedules() as List<IdValuePair>
        } else {
            trialStore.listRunningExperiments() as List<IdValuePair>
        }

    /**
     * Visits have no selective-sync branch, so they come from the scheduled visit store in either
     * mode.
     */
    private fun visitIds(): List<IdValuePair> = scheduledVisitStore.listAll() as List<IdValuePair>

    /**
     * Each helper calls selectiveSyncEnabledProvider on its own, so one loadAll reads it five
     * times, and a change during the call can mix sources across dimensions. All store reads run
     * on dispatcher rather than in the caller's context.
     */
    override suspend fun loadAll(): TrialDataSource.LoadAllResult =
        withContext(dispatcher) {
            TrialDataSource.LoadAllResult(
                trials = trialStoreIds(),
                crops = dimensionIds(),
                sites = siteIds(),
                partners = partnerIds(),
                customers = customerIds(),
                visits = visitIds(),
            )
        }
}
