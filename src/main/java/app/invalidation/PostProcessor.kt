package app.invalidation

/**
 * Work run once after the sync has saved its responses (SyncManager, StoreSynchronizer).
 */
interface PostProcessor {
    suspend fun process()
}
