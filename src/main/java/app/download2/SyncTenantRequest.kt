package app.download2

import io.ktor.client.call.body
import app.network2.HttpResponse
import tenant.sync.SyncTenantResponse

/**
 * Deserializes the whole response body into this type in one step.
 */
suspend fun HttpResponse.syncTenantRequest(): SyncTenantResponse =
    body<SyncTenantResponse>()
