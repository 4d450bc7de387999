package app.sync8

/**
 * Empties the sync stores (StoreCleaner).
 */
interface StoreCleanup {
    suspend fun clearAll()
}
