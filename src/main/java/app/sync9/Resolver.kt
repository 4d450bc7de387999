package app.sync9

import networking.request.ConfirmFileUploadFinishedRequest

/**
 * Builds the request that confirms a finished file upload (SyncRequestHeaderFactory).
 */
interface Resolver {
    fun resolve(numberOfUploadedFiles: Int): ConfirmFileUploadFinishedRequest
}
