package app.sync7

internal class ReloadJob(private val syncManager: SyncManager, private val index: Int) : suspend () -> Unit {

    override suspend fun invoke() {
        // Each run uploads the chunks for this index and returns nothing.
        syncManager.uploadAll(index)
    }
}
