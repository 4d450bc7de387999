package app.download2

import app.auth.ResponseBodyReader
import app.di.appJson
import app.syncdata.SyncDataResponse
import app.network2.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders

suspend fun HttpResponse.gzipSyncDataDecoder(): SyncDataResponse.SyncDataWithSyncBackResponse {
    val body = bodyAsChannel()
    // A missing Content-Encoding header counts as not gzip, so the body is read as plain.
    val isGzip = this.headers[HttpHeaders.ContentEncoding]?.equals("gzip", ignoreCase = true) == true
    val pathBody = ResponseBodyReader.readBody(body, isGzip)
    try {
        return eh.a_2.a(appJson, SyncDataResponse.SyncDataWithSyncBackResponse.serializer(), pathBody)
    } finally {
        // Runs even when decoding throws, so the body is always released.
        pathBody.close()
    }
}
