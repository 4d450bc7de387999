/*
 * Decodes an HTTP response body, gzip-compressed or plain, into a SyncTrialResponse, in the same
 * way as the sync-back decoder.
 */
package app.download2

import app.auth.ResponseBodyReader
import app.auth.appJson
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import sync.trial.SyncTrialResponse
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.decodeFromStream

@OptIn(ExperimentalSerializationApi::class)
suspend fun HttpResponse.gzipSyncDataWithoutBackDecoder(): SyncTrialResponse {
    val body = bodyAsChannel()
    // A missing header, or any encoding other than gzip, leaves the body read as plain.
    val isGzip = this.headers[HttpHeaders.ContentEncoding]?.equals("gzip", ignoreCase = true) == true
    val pathBody = ResponseBodyReader.readBody(body, isGzip)
    try {
        return appJson.decodeFromStream(SyncTrialResponse.serializer(), pathBody.inputStream())
    } finally {
        // Closed even when decoding throws.
        pathBody.close()
    }
}
