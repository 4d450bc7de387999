/*
 * Turns a failure thrown during a request into the AnalyticEvent logged for it, with the event
 * factory chosen by the exception's type. Every event carries the caller's requestId. Some
 * branches also pass a URL read from the exception, and others pass its message. The when branches
 * are tested from top to bottom, so an exception that matches more than one type takes the first
 * branch listed.
 */
package app.notification

import Dd.g_2
import analytics.tracking.AnalyticEvent
import auth.InvalidTokenException
import auth.TokenTimeoutException
import od.S_2
import od.e0_2
import od.e_2
import od.m0_2

/**
 * Maps the exception to the event logged for the failed request.
 */
fun Throwable.toErrorResponse(requestId: String): AnalyticEvent {
    return when (this) {
        is S_2 -> {
            AnalyticEvent(requestId)
        }
        is e0_2 -> {
            // The same a().e().k0() chain supplies the URL here and in the next two branches, and
            // each branch passes it to a different event factory.
            val url = this.a().e().k0()
            AnalyticEvent.redirectResponse(requestId, url)
        }
        is e_2 -> {
            val url = this.a().e().k0()
            AnalyticEvent.requestErrorResponse(requestId, url)
        }
        is m0_2 -> {
            val url = this.a().e().k0()
            AnalyticEvent.serverErrorResponse(requestId, url)
        }
        is g_2 -> {
            // A null message becomes an empty string, and the unknown-error branch below does the
            // same.
            AnalyticEvent.jsonConvertError(
                requestId,
                message ?: "",
            )
        }
        is TokenTimeoutException -> {
            AnalyticEvent.tokenTimeoutError(requestId)
        }
        is InvalidTokenException -> {
            AnalyticEvent.invalidTokenError(requestId)
        }
        else -> {
            AnalyticEvent.unknownRequestError(
                requestId,
                message ?: "",
            )
        }
    }
}
