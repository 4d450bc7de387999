/*
 * Acts as an HTTP request that reports a different owning call while forwarding every other
 * property to an origin request. The content, headers, attributes, coroutine context, method and
 * URL are read through the origin on each access, with no copying. A replacement call can
 * therefore present the original request unchanged.
 */
package net.eltaria

import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequest
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import app.http.OutgoingContent
import io.ktor.util.Attributes
import kotlin.coroutines.CoroutineContext

internal class WrappedRequest(
    override val call: HttpClientCall,
    private val origin: HttpRequest,
) : HttpRequest {

    override val content: OutgoingContent
        get() = origin.content

    override val headers: Headers
        get() = origin.headers

    override val attributes: Attributes
        get() = origin.attributes

    override val coroutineContext: CoroutineContext
        get() = origin.coroutineContext

    override val method: HttpMethod
        get() = origin.method

    override val url: Url
        get() = origin.url
}
