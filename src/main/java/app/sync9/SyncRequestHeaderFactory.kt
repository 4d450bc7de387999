/*
 * Builds the upload-confirmation request from the provider's device client, its primaryValue as
 * app version and the given file count, reading both providers on every resolve call.
 */
package app.sync9

import app.auth.AppCredentials
import app.auth.ClientProvider
import networking.request.ConfirmFileUploadFinishedRequest

class SyncRequestHeaderFactory(private val deviceInfoProvider: ClientProvider, private val appVersionProvider: AppCredentials) : Resolver {
    override fun resolve(numberOfUploadedFiles: Int) =
        ConfirmFileUploadFinishedRequest(
            device = deviceInfoProvider.client,
            appVersion = appVersionProvider.primaryValue,
            numberOfUploadedFiles = numberOfUploadedFiles
        )
}
