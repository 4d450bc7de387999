/*
 * Keeps a locally stored trial index in step with a remote API and exposes flows that join that
 * index with the trials from trialsProvider for a selective-sync screen. When the object is
 * created, init starts a collector that merges a 30-second poll with manual refresh ticks. On each
 * tick it fetches the index, carries over the local isSelectedForSync flags and passes the result
 * to trialIndexStore unless the stored and fetched lists are equal. observeTrialItems and
 * shouldShowNotificationFlow recompute whenever the stored index, the setting stores, the pending
 * selection map or refreshTrigger change. Pending toggles stay in memory until
 * clearSuccessfulSyncs writes the synced ones through saveSchedules.
 */
package app.sync

import api.ApiClient
import app.plot.filter.TrialFilterModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx3.await
import app.models.TrialIndexModel
import networking.models.response.toModel as toTrialIndexModel
import app.inappmessaging.storage.ScheduleDao
import store.FilterStore
import trials.TrialsProvider
import app.messages.android.Quadruple
import app.messages.android.Quintuple
import java.util.Date
import kotlin.time.Duration.Companion.seconds

class SelectiveSyncViewModel(
    private val api: ApiClient,
    private val trialIndexStore: ScheduleDao,
    private val trialsProvider: TrialsProvider,
    private val filtersStore: FilterStore<TrialFilterModel>,
    private val selectiveSyncEnabledStore: FilterStore<Boolean>,
    private val syncBannerDismissedUntilStore: FilterStore<Long>,
) {
    /**
     * SupervisorJob keeps the polling collector running even if another launched child fails; no
     * member here cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Exists only to change value: MutableStateFlow drops equal values, so incrementing guarantees
     * a new emission that re-runs both combines with unchanged data.
     */
    private val refreshTrigger = MutableStateFlow(0)
    /**
     * Each increment reaches TrialListUpdater through the merge in init, forcing a fetch between
     * polls.
     */
    private val fetchTrigger = MutableStateFlow(0)

    // Ticks once right away and then every 30 seconds to fetch the trial index again.
    private val pollingFlow: Flow<Unit> = flow {
        // Eagerly starts this loop as soon as the scope exists; with replay 0, ticks sent before a
        // collector subscribes are not delivered to it.
        while (true) {
            emit(Unit)
            delay(30.seconds)
        }
    }.shareIn(scope, SharingStarted.Eagerly, 0)
    /**
     * Replay 1 gives each observer the latest stored list, and replayExpirationMillis 0 drops that
     * cache once the last subscriber leaves, so a later subscriber waits for a fresh emission.
     */
    private val itemsStoreFlow: Flow<List<TrialIndexModel>> = trialIndexStore
        .createScheduler(scope.coroutineContext)
        .shareIn(scope, SharingStarted.WhileSubscribed(replayExpirationMillis = 0), 1)
    private val showSelectiveSyncFlow = MutableStateFlow(false)
    /**
     * Pending on-disk choices keyed by trial id; an id is present only while a toggle is unsynced.
     */
    private val selectedItemIdsFlow = MutableStateFlow<Map<Int, Boolean>>(emptyMap())

    /**
     * Any exception from the request, the mapping or await yields null, which TrialListUpdater
     * treats as nothing to update.
     */
    private suspend fun fetchItems(): List<TrialIndexModel>? {
        return try {
            api.getTrialIndex()
                .map { items ->
                    items.map {
                        it.toTrialIndexModel()
                    }
                }.await()
        } catch (e: Exception) {
            null
        }
    }

    fun expandSelectiveSync() {
        showSelectiveSyncFlow.value = true
    }

    fun collapseSelectiveSync() {
        showSelectiveSyncFlow.value = false
    }

    fun observeTrialItems(): Flow<List<TrialWrapper>> =
        combine(
            itemsStoreFlow,
            filtersStore.observe(),
            selectedItemIdsFlow,
            selectiveSyncEnabledStore.observe(),
            refreshTrigger,
            ::Quintuple,
        ).map { (trialIndexes, filter, selectedItemIds, selectiveSyncEnabled, _) ->
            val trials = trialsProvider.trials(filter)
            // In highlight mode every stored index is kept and only marked through highlighted.
            // Otherwise, non-matching indexes are dropped.
            val storedTrials: List<TrialIndexModel> = if (filter.highlightFiltered) {
                trialIndexes
            } else {
                trialIndexes.filter { it.matches(filter) }
            }
            // Searches all stored indexes, not only filtered ones, so a provider trial keeps its
            // index entry even when that entry fails the filter.
            val storedTrialWrappers = trials.map {
                val checkMatch = trialIndexes.find { ti -> ti.id == it.trial.id }
                TrialWrapper(
                    trialIndex = checkMatch,
                    syncedTrial = it,
                    syncEnabledChangedTo = selectedItemIds[it.trial.id],
                    isSelectiveSyncEnabled = selectiveSyncEnabled,
                    highlighted = !filter.highlightFiltered || (checkMatch?.matches(filter) ?: false),
                )
            }
            // Adds stored entries with no provider trial. Example: provider trials 1 and 2, stored
            // 2 and 3 with highlight off and 3 matching give wrappers 1, 2, 3, where 1 has
            // trialIndex null.
            val editedTrialIndexes = storedTrials.filterNot { ti -> trials.any { tp -> tp.trial.id == ti.id } }
            val editedTrialWrappers = editedTrialIndexes.map {
                TrialWrapper(
                    trialIndex = it,
                    syncedTrial = trials.find { t -> t.trial.id == it.id },
                    syncEnabledChangedTo = selectedItemIds[it.id],
                    isSelectiveSyncEnabled = selectiveSyncEnabled,
                    highlighted = !filter.highlightFiltered || it.matches(filter),
                )
            }
            // Provider trials come first, then index-only entries.
            storedTrialWrappers + editedTrialWrappers
        }

    /**
     * True while any toggle is pending, including a toggle to false.
     */
    fun hasSelectedTrials(): Flow<Boolean> = selectedItemIdsFlow.map { it.isNotEmpty() }

    fun shouldShowNotificationFlow(): Flow<Boolean> = combine(
        itemsStoreFlow,
        selectiveSyncEnabledStore.observe(),
        syncBannerDismissedUntilStore.observe(),
        refreshTrigger,
        ::Quadruple,
    ).map { (itemIdsVersions, selectiveSyncEnabled, bannerDismissedUntil) ->
        if (Date(bannerDismissedUntil).after(Date())) return@map false
        // Uses an empty filter so every provider trial counts. Example: stored {1: v2}, provider
        // {1: v2, 4: v1} gives no version change but changed ids, so the result is true only when
        // selective sync is off.
        val freshItemIdsVersions = trialsProvider.trials(TrialFilterModel())
            .associate { it.trial.id to it.trial.version }
        val versionChanged = itemIdsVersions.any { itemVersion ->
            val freshItemVersion = freshItemIdsVersions[itemVersion.id] ?: return@any false
            itemVersion.version != freshItemVersion
        }
        val itemIdsSaved = itemIdsVersions.map { it.id }.toSet()
        val freshItemIdsSaved = freshItemIdsVersions.keys.toSet()
        val idsChanged = itemIdsSaved != freshItemIdsSaved
        if (selectiveSyncEnabled) versionChanged else versionChanged || idsChanged
    }

    val selectiveSyncExpanded: StateFlow<Boolean>
        get() = showSelectiveSyncFlow

    fun clearSuccessfulSyncs(successfulSyncIds: Collection<Int>) {
        if (successfulSyncIds.isEmpty()) return
        showSelectiveSyncFlow.value = false
        // Only pending choices for the reported ids are written; reported ids that were never
        // toggled are skipped.
        val selectedItemIds = selectedItemIdsFlow.value.filterKeys { successfulSyncIds.contains(it) }
        // Blocks the calling thread until saveSchedules returns, so the selection is pruned only
        // after the write.
        runBlocking {
            trialIndexStore.saveSchedules(selectedItemIds)
        }
        selectedItemIdsFlow.update { it.minus(successfulSyncIds.toSet()) }
    }

    fun toggleOnDisk(trialId: Int, isOnDisk: Boolean) {
        selectedItemIdsFlow.update { selectedItemIds ->
            selectedItemIds.toMutableMap().apply {
                // A second toggle of the same trial removes the entry rather than flipping it, so
                // two toggles cancel out whatever isOnDisk is.
                if (containsKey(trialId)) {
                    remove(trialId)
                } else {
                    put(trialId, isOnDisk)
                }
            }
        }
    }

    fun silentUpdate() {
        scope.launch {
            // Re-evaluates the observer flows from current data without a network call.
            refreshTrigger.value = refreshTrigger.value + 1
        }
    }

    fun refresh() {
        scope.launch {
            fetchTrigger.value = fetchTrigger.value + 1
        }
    }

    fun reset() {
        showSelectiveSyncFlow.value = false
        // Discards pending toggles without writing them.
        selectedItemIdsFlow.value = emptyMap()
    }

    fun toggleSelectiveSync() {
        showSelectiveSyncFlow.value = !showSelectiveSyncFlow.value
    }

    // Fetches the trial index and stores it, keeping the local on-disk flags, unless nothing changed.
    inner class TrialListUpdater: FlowCollector<Any> {
        /**
         * The tick value is ignored; both sources cause the same full refresh.
         */
        override suspend fun emit(value: Any) {
            try {
                val items = fetchItems() ?: return
                val storedItems = trialIndexStore.getAll()
                val storedItemIds = storedItems
                    .associate { it.id to it.isSelectedForSync }
                // Example: stored id 5 flagged true, fetched ids 5 and 6 become 5 true, 6 false.
                val updatedItems = items.map {
                    // This is null for a trial new to the index, which then starts with
                    // isSelectedForSync false.
                    val storedItemOnDisk = storedItemIds[it.id]
                    it.copy(
                        isSelectedForSync = storedItemOnDisk ?: false
                    )
                }
                // Sorting by id makes the == comparison ignore API order; a different size counts
                // as changed.
                val storedItemsSorted = trialIndexStore.getAll().sortedBy { it.id }
                val loadedItemsSorted = items.sortedBy { it.id }
                val itemsEqual =  if (storedItemsSorted.size == loadedItemsSorted.size) {
                    storedItemsSorted.zip(loadedItemsSorted).all { it.first == it.second }

                } else {
                    false
                }
                if (itemsEqual) {
                    return
                }
                // Exceptions from the store are caught below, so a failed write leaves the next
                // tick to try again.
                trialIndexStore.deleteSchedules(updatedItems)
            } catch (e: Exception) {
                // Update failures are ignored.
            }
        }
    }

    init {
        scope.launch {
            // collect handles ticks one at a time, so updates never overlap.
            merge(pollingFlow, fetchTrigger).collect(TrialListUpdater())
        }
    }
}
