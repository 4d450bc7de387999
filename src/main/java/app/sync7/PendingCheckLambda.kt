package app.sync7

import tenant.sync.SyncTenantResponse

/**
 * The String argument is ignored; each call reads the tenant's shouldUploadDatabase.
 */
internal class PendingCheckLambda(private val tenant: SyncTenantResponse) : suspend (String) -> Boolean {
    override suspend fun invoke(str: String): Boolean {
        return tenant.shouldUploadDatabase
    }
}
