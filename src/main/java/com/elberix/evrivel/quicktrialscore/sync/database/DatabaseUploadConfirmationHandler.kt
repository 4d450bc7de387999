/*
 * Asks the server whether a database upload was saved and turns every outcome into a Boolean.
 * confirm gets a request from the request provider, sends it through the API and returns the
 * response's saved flag. Each failure is caught, logged to analytics as an event matching its
 * kind, and ends in false, so callers only learn success or failure.
 */
package com.elberix.evrivel.quicktrialscore.sync.database

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.serialization.JsonConvertException

class DatabaseUploadConfirmationHandler(private val api: API,
                                                 private val requestProvider: BaseRequestProvider,
                                                 private val analytic: AnalyticService) {
    /**
     * Tags every analytics event from this class so its failures can be told apart from those of
     * other requests.
     */
    private val requestId = "confirm_database_upload"

    suspend fun confirm(): Boolean {
        try {
            val request = requestProvider.getRequest()
            val response = api.confirmDatabaseUpload(request)

            return response.saved
        } catch (e: HttpRequestTimeoutException) {
            analytic.log(AnalyticEvent.getRequestTimeoutError(requestId))
        } catch (e: RedirectResponseException) {
            analytic.log(AnalyticEvent.getRedirectError(requestId, e.response.status.value))
        } catch (e: ClientRequestException) {
            analytic.log(AnalyticEvent.getRequestError(requestId, e.response.status.value))
        } catch (e: ServerResponseException) {
            analytic.log(AnalyticEvent.getServerError(requestId, e.response.status.value))
        } catch (e: JsonConvertException) {
            // A null message is logged as an empty string.
            analytic.log(AnalyticEvent.getJsonConvertError(requestId, e.message ?: ""))
        } catch (e: TokenTimeoutException) {
            analytic.log(AnalyticEvent.getTokenTimeoutError(requestId))
        } catch (e: InvalidTokenException) {
            analytic.log(AnalyticEvent.getInvalidTokenError(requestId))
        } catch (e: Throwable) {
            analytic.log(AnalyticEvent.getUnknownRequestError(requestId, e.message ?: ""))
        }

        // Reached only after a handler has logged the failure.
        return false
    }
}
