/*
 * Installs a response exception handler that maps client errors from sync endpoints to domain
 * exceptions. When the cause is not a ClientRequestException, or the path is not a sync one, the
 * handler returns without throwing, so Ktor's original exception propagates unchanged. For sync
 * endpoints, a 400 body parsed as ValidationError throws its own specific exception, a 401 becomes
 * UnauthorizedException, and any other status rethrows the client exception.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.networking.models.response.ValidationError
import com.elberix.evrivel.quicktrialscore.networking.models.response.throwSpecificException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UnauthorizedException

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpCallValidatorConfig
import io.ktor.http.HttpStatusCode

internal object HttpResponseValidatorConfiguration : (HttpCallValidatorConfig) -> Unit {
    override fun invoke(httpResponseValidator: HttpCallValidatorConfig) {
        httpResponseValidator.apply {
            handleResponseExceptionWithRequest { cause, request ->
                val clientException = cause as? ClientRequestException ?: return@handleResponseExceptionWithRequest

                val exceptionResponse = clientException.response

                // Only sync endpoints are mapped to specific exceptions
                if (request.url.pathSegments[request.url.pathSegments.size - 2] != "sync")
                    return@handleResponseExceptionWithRequest

                // Reached only when the segment before the last is sync. For example, a path
                // ending in /sync/participants gets here, while /participants/sync does not.
                when (exceptionResponse.status) {
                    HttpStatusCode.BadRequest -> {
                        // Only an unreadable body falls back to the client error; the specific
                        // exceptions thrown from the parsed body must reach the caller.
                        val validationError = try {
                            exceptionResponse.body<ValidationError>()
                        } catch (e: Throwable) {
                            throw clientException
                        }
                        validationError.throwSpecificException()
                    }
                    // The response body is not read for 401, so the server's message is not kept.
                    HttpStatusCode.Unauthorized -> throw UnauthorizedException()
                    else -> throw clientException
                }
            }
        }
    }
}
