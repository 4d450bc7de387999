package app.sync7

internal class SetEnabledJob(private val syncManager: SyncManager,
                             private val index: Int,
                             private val enabled: Boolean) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // The flag is inverted: enabled true submits false, and vice versa.
        return syncManager.requestProvider.submitAt(index, !enabled)
    }
}
