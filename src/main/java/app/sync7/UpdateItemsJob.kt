package app.sync7

import sync.trial.SyncTrialResponse
import tenant.sync.SyncTenantResponse

internal class UpdateItemsJob(private val syncManager: SyncManager,
                              private val index: Int,
                              private val response: SyncTrialResponse,
                              private val tenant: SyncTenantResponse,
                              private val flags: Map<Int, Boolean>) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Passes the other flagged indices and whether this index is not flagged as true.
        return syncManager.responseHandler.executeBatch(index, response, tenant, flags.keys - index, flags[index] != true)
    }
}
