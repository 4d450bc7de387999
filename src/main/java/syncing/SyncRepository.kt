package syncing

/**
 * Runs a selective sync of the chosen trials for the background worker (sync/SyncWorker.kt), as
 * app.sync7.SyncController.sync does (app.sync7.SelectiveSyncRunner): fullSync false only uploads,
 * uploadDatabase also sends the database. selectedTrials maps each trial id to its on-disk choice;
 * setSyncEnabled receives the tenant's selective-sync flag, onChangedIds the ids that were synced.
 * Only the member SyncWorker calls.
 */
interface SyncRepository {
    suspend fun syncSelected(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        selectedTrials: Map<Int, Boolean>,
        setSyncEnabled: (Boolean) -> Unit,
        onChangedIds: (Collection<String>) -> Unit
    )
}
