package net.eltaria

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import app.network2.HttpResponse
import io.ktor.http.Headers
import io.ktor.utils.io.ByteReadChannel

/**
 * Client call with a custom response. The request contains information from the [originCall].
 */
internal class ReceivedCall(
    client: HttpClient,
    originCall: HttpClientCall,
    responseContent: (HttpResponse) -> ByteReadChannel,
    responseHeaders: Headers,
) : HttpClientCall(client) {

    /**
     * Request and response reference this call, while their data comes from originCall.
     */
    init {
        request = WrappedRequest(this, originCall.request)
        response = ContentResponse(this, originCall.response, responseContent, responseHeaders)
    }
}
