/*
 * Deserializes a response body into the sync data response variant that has no sync-back.
 */
package app.download2

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun HttpResponse.syncDataRequest(): SyncDataResponse.SyncDataWithoutSyncBackResponse =
    body<SyncDataResponse.SyncDataWithoutSyncBackResponse>()
