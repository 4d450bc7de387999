package app.sync7

import app.sync.SelectiveSyncViewModel
import kotlinx.coroutines.flow.first
import metrics.Analytics

/**
 * The selective (v2) sync for the callers outside the sync screen, run by the screen's
 * SyncController: the background worker (sync/SyncWorker) passes the trials it chose, keyed by
 * trial id; the legacy database migration passes none and syncs the trials the sync screen would
 * (the sync-changeable ones of the selection store), saving the tenant's selective-sync flag and
 * clearing the choices of the trials that synced, as the screen does.
 */
class SelectiveSyncRunner(
    private val syncController: SyncController,
    private val selectionStore: SelectiveSyncViewModel,
    private val selectiveSyncEnabledStore: Analytics
) : syncing.SyncRepository, app.sync.SyncRepository {

    override suspend fun syncSelected(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        selectedTrials: Map<Int, Boolean>,
        setSyncEnabled: (Boolean) -> Unit,
        onChangedIds: (Collection<String>) -> Unit
    ) {
        // The controller keys the trials by their id as text, as the sync screen passes them.
        syncController.sync(fullSync, uploadDatabase, selectedTrials.mapKeys { it.key.toString() }, setSyncEnabled, onChangedIds)
    }

    override suspend fun sync(fullSync: Boolean, uploadDatabase: Boolean) {
        val trials = selectionStore.observeTrialItems().first()
            .filter { it.isSyncChangeable }
            .associate { it.id to it.isSelectiveSyncChangeable }
        syncSelected(fullSync, uploadDatabase, trials, selectiveSyncEnabledStore::set) { ids ->
            if (ids.isNotEmpty()) selectionStore.clearSuccessfulSyncs(ids.map(String::toInt))
        }
    }
}
