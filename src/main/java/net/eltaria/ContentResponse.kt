/*
 * Stands in for an HTTP response: it takes its headers and body from the caller and gets every
 * other property from an origin response. Status, protocol version, request and response times are
 * read from the origin on each access. The coroutine context is copied from the origin once, at
 * construction.
 */
package net.eltaria

import io.ktor.client.call.HttpClientCall
import app.network2.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.InternalAPI
import kotlin.coroutines.CoroutineContext

internal class ContentResponse(
    override val call: HttpClientCall,
    private val origin: HttpResponse,
    private val content: (HttpResponse) -> ByteReadChannel,
    override val headers: Headers
) : HttpResponse() {

    @OptIn(InternalAPI::class)
    override val rawContent: ByteReadChannel
        get() = content.invoke(origin)

    override val coroutineContext: CoroutineContext = origin.coroutineContext

    override val requestTime: GMTDate
        get() = origin.requestTime

    override val responseTime: GMTDate
        get() = origin.responseTime

    override val status: HttpStatusCode
        get() = origin.status

    override val version: HttpProtocolVersion
        get() = origin.version
}
