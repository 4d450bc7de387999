package net.eltaria

import io.ktor.client.call.HttpClientCall

/**
 * Exception whose message reports that a response was already received for [call].
 *
 * @param call the [HttpClientCall] named in the message.
 */
class ResponseAlreadyReceivedException(call: HttpClientCall) : IllegalStateException() {
    /**
     * The message holds the call's string form, built when the exception is created.
     */
    override val message: String = "Response already received: $call"
}
