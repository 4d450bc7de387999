package app.sync7

internal class DeleteItemsJob(private val syncManager: SyncManager, private val index: Int) : suspend () -> Unit {

    override suspend fun invoke() {
        // Removes only this one index, passed as a single-element list.
        syncManager.markHandler.deleteRecords(listOf(index))
    }
}
