package net.eltaria

import io.ktor.client.call.HttpClientCall
import app.network2.HttpResponse
import io.ktor.http.Headers
import io.ktor.utils.io.ByteReadChannel

/**
 * Wraps this [HttpClientCall], replacing the response headers and content.
 */
fun HttpClientCall.wrap(
    headers: Headers = response.headers,
    content: (HttpResponse) -> ByteReadChannel,
): HttpClientCall = ReceivedCall(client, this, content, headers)
