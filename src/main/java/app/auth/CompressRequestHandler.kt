/*
 * Adds an Accept-Encoding header to each outgoing request and, for a request marked as needing
 * compression whose body is a byte array, swaps that body for its gzip-compressed form before the
 * send goes on.
 */
package app.auth

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI

internal class CompressRequestHandler(
    private val encoding: String,
    private val compressor: Gzip?,
) {

    @OptIn(InternalAPI::class)
    suspend fun createContinuation(
        subject: Send.Sender,
        context: HttpRequestBuilder,
    ): HttpClientCall {
        context.headers.append(HttpHeaders.AcceptEncoding, encoding)
        // A missing attribute counts as false, so only requests marked with
        // requireRequestCompression get compressed.
        val compressRequired = context.attributes.getOrNull(requestCompressionRequiredKey) ?: false

        val content = context.body
        if (content is OutgoingContent.ByteArrayContent && compressRequired) {
            val srcBytes = content.bytes()
            val compressed = compressor?.compress(srcBytes)
            // A null result, from a null compressor or a failed compression, leaves the original
            // body and headers unchanged.
            if (compressed != null) {
                context.headers.append(HttpHeaders.ContentEncoding, encoding)
                context.body = ByteArrayContent(compressed, content.contentType)
                context.bodyType = null
            }
        }
        return subject.proceed(context)
    }
}
