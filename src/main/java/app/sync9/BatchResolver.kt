package app.sync9

import app.sync6.SyncTrialRequest
import networking.request.SyncTenantRequest

/**
 * Builds the v2 sync requests from the local stores (SyncDataCollector): the tenant request with
 * the feedbacks, one trial's request, and the upload confirmation.
 */
interface BatchResolver : Resolver {
    suspend fun submitAll(uploadOnly: Boolean): SyncTenantRequest

    suspend fun submitAt(id: Int, uploadOnly: Boolean): SyncTrialRequest
}
