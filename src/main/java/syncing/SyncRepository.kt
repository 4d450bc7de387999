package syncing

/**
 * Runs a selective sync of the chosen trials for the background worker (sync/SyncWorker.kt).
 * selectedTrials maps each trial id to its on-disk choice; setSyncEnabled receives the tenant's
 * selective-sync flag, onChangedIds the ids that were synced. Only the member SyncWorker calls.
 */
interface SyncRepository {
    suspend fun syncSelected(
        skipDataSync: Boolean,
        syncBack: Boolean,
        selectedTrials: Map<Int, Boolean>,
        setSyncEnabled: (Boolean) -> Unit,
        onChangedIds: (Collection<String>) -> Unit
    )
}
