package app.sync7

import app.sync11.SyncState2
import kotlinx.coroutines.flow.StateFlow

/**
 * The selective (v2) sync as the sync screen drives it; SyncManager is the implementation.
 * sync runs one sync: fullSync false only uploads, uploadDatabase also sends the database,
 * trialMap holds the trials whose sync choice changed (trial id to its choice),
 * onSelectiveSync receives the tenant's selective-sync flag and onTrialsSynced the ids of the
 * trials that synced. getState reports the progress; cancel stops a running sync.
 */
interface SyncController {
    suspend fun sync(
        fullSync: Boolean,
        uploadDatabase: Boolean,
        trialMap: Map<String, Any>,
        onSelectiveSync: (Boolean) -> Unit,
        onTrialsSynced: (Set<String>) -> Unit
    )

    fun cancel()

    fun getState(): StateFlow<SyncState2>
}
