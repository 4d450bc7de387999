/*
 * Keeps one notification token in a preference store and sends it to the backend. saveToken writes
 * the token under TOKEN_KEY. uploadToken collects the store's flow for that key, skips null values
 * and calls registerFcmToken for each other value, using the client from deviceInfoProvider. A
 * failed upload is logged as an analytic event tagged update_fcm_token and does not stop the
 * collection.
 */
package app.notification

import analytics.tracking.Logger
import androidx.datastore.preferences.core.stringPreferencesKey
import app.download2.CloudSyncApi
import datastore.PreferenceDataStore
import app.auth.ClientProvider
import networking.TokenRequest

/**
 * FCM token uploader.
 *
 * Stores the token and uploads every stored token to the backend.
 */
internal class TokenUploader(
    private val dataStoreManager: PreferenceDataStore,
    private val deviceInfoProvider: ClientProvider,
    private val api: CloudSyncApi,
    private val logger: Logger,
) : NotificationTokenHandler {

    override suspend fun saveToken(token: String?) {
        dataStoreManager.put(
            key = TOKEN_KEY,
            value = token,
        )
    }

    override suspend fun uploadToken() {
        // collect suspends until the flow from observe completes, so this call returns only then,
        // not after the first upload.
        dataStoreManager.observe(TOKEN_KEY).collect { token ->
            if (token == null) return@collect

            val request = TokenRequest(
                client = deviceInfoProvider.getClient(),
                token = token,
            )
            try {
                api.registerFcmToken(request)
            } catch (e: Throwable) {
                logger.log(e.toErrorResponse("update_fcm_token"))
            }
        }
    }

    companion object {
        /**
         * Datastore key used to store the FCM token.
         */
        private val TOKEN_KEY = stringPreferencesKey("notification_token")
    }
}
