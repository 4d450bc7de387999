/*
 * Stores the push token in preferences and uploads it, with device info, to the server. saveToken
 * writes under one key, and sendTokenToServer collects that key's flow. For each non-null value it
 * builds a request and calls the API. Every request failure is caught and logged to analytics
 * under one request id rather than thrown, so collection carries on to the next emitted value.
 */
package com.elberix.evrivel.quicktrialscore.notification

import androidx.datastore.preferences.core.stringPreferencesKey

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreManager
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.models.request.FCMTokenRequest
import com.elberix.evrivel.quicktrialscore.networking.utils.DeviceInfoProvider
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.serialization.JsonConvertException

class DefaultNotificationTokenHandler(
    private val dataStoreManager: DataStoreManager,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val api: API,
    private val analytic: AnalyticService
) : NotificationTokenHandler {

    companion object {
        /**
         * Request id attached to every analytics error event from the upload.
         */
        private const val REQUEST_ID = "update_fcm_token"
        /**
         * Shared key, so the value written by saveToken is the one sendTokenToServer reads.
         */
        private val notificationTokenKey = stringPreferencesKey("notification_token")
    }

    /**
     * Overwrites any token stored earlier under the key.
     */
    override suspend fun saveToken(token: String) {
        dataStoreManager.putValue(notificationTokenKey, token)
    }

    override suspend fun sendTokenToServer() {
        // Runs the block once per emitted value, and this call returns only when the flow
        // completes.
        dataStoreManager.getValue(notificationTokenKey)
            .collect { value ->
                // Nothing to send while no token has been stored
                val token = value ?: return@collect
                // Device info is read again for each emitted token.
                val param = FCMTokenRequest(deviceInfoProvider.getDeviceInfo(), token)
                try {
                    api.updateFCMToken(param)
                } catch (error: HttpRequestTimeoutException) {
                    analytic.log(AnalyticEvent.getRequestTimeoutError(REQUEST_ID))
                } catch (error: RedirectResponseException) {
                    // Redirect, client and server response errors each log the HTTP status code;
                    // for example, a 404 response goes through the client branch and logs 404.
                    analytic.log(
                        AnalyticEvent.getRedirectError(
                            REQUEST_ID,
                            error.response.status.value
                        )
                    )
                } catch (error: ClientRequestException) {
                    analytic.log(
                        AnalyticEvent.getRequestError(
                            REQUEST_ID,
                            error.response.status.value
                        )
                    )
                } catch (error: ServerResponseException) {
                    analytic.log(
                        AnalyticEvent.getServerError(
                            REQUEST_ID,
                            error.response.status.value
                        )
                    )
                } catch (error: JsonConvertException) {
                    // A null exception message becomes an empty string here and in the fallback
                    // branch.
                    analytic.log(
                        AnalyticEvent.getJsonConvertError(
                            REQUEST_ID,
                            error.message ?: ""
                        )
                    )
                } catch (error: TokenTimeoutException) {
                    analytic.log(AnalyticEvent.getTokenTimeoutError(REQUEST_ID))
                } catch (error: InvalidTokenException) {
                    analytic.log(AnalyticEvent.getInvalidTokenError(REQUEST_ID))
                } catch (error: Throwable) {
                    // Must stay last, because any catch placed after Throwable could never be
                    // reached.
                    analytic.log(
                        AnalyticEvent.getUnknownRequestError(
                            REQUEST_ID,
                            error.message ?: ""
                        )
                    )
                }
            }
    }

}
