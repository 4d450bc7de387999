package syncing

/**
 * Runs a full sync for the background worker (sync/SyncWorker.kt); onSuccess runs once the sync
 * has finished without error. Only the member SyncWorker calls.
 */
interface SyncController {
    suspend fun sync(skipDataSync: Boolean, syncBack: Boolean, onSuccess: () -> Unit)
}
