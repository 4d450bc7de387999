package app.download2

import app.syncdata.SyncDataResponse
import io.ktor.client.call.body
import app.network2.HttpResponse

/**
 * This variant carries no sync-back part; use gzipSyncDataDecoder when it does.
 */
suspend fun HttpResponse.syncDataRequest(): SyncDataResponse.SyncDataWithoutSyncBackResponse =
    body<SyncDataResponse.SyncDataWithoutSyncBackResponse>()
