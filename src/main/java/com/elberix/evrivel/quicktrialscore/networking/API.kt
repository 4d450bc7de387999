/*
 * Declares the shared core's server calls as suspend functions, so callers run them from
 * coroutines and get decoded response models back, or Unit for the two calls that return nothing.
 * The interface holds no state. Most calls take a single request model. syncData also takes a
 * flag, syncTrial also takes a trial id, shouldUploadDatabase takes only a device id, and the two
 * list calls and the version call take no argument.
 */
package com.elberix.evrivel.quicktrialscore.networking

import com.elberix.evrivel.quicktrialscore.networking.models.request.BaseRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadFinishedRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmMeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.FCMTokenRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.FileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.GetTenantListByEmailRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.HasChangedTrialsRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.MeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmDatabaseUploadResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.HasChangedTrialsResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumRequiredAppVersionResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.SelectedTenant
import com.elberix.evrivel.quicktrialscore.networking.models.response.ShouldUploadDatabaseResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData
import com.elberix.evrivel.quicktrialscore.networking.models.response.TrialIndexData
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant.SyncTenantResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponse

/**
 * The server calls of the shared core, on the core's request and response models. The one
 * implementation is app.download2.CloudSyncApi, which sends each call to its endpoint (tenant
 * paths use the tenant current at call time).
 */
interface API {
    /**
     * syncBack travels beside the request rather than inside it; the SyncDataResponse that comes
     * back is a sealed type, so callers branch on which subclass they got.
     */
    suspend fun syncData(request: SyncDataRequest, syncBack: Boolean): SyncDataResponse

    /**
     * trialId is a plain String here, not the TrialId alias of the core's models, though both are
     * String.
     */
    suspend fun syncTrial(trialId: String, request: SyncTrialRequest): SyncTrialResponse

    suspend fun syncTenant(request: SyncTenantRequest): SyncTenantResponse

    suspend fun getTrialsList(): List<TrialIndexData>

    suspend fun fetchTenantsList(): List<SelectedTenant>

    /**
     * Sent without authentication: the tenants are looked up before anyone is signed in.
     */
    suspend fun getTenantsListByEmail(request: GetTenantListByEmailRequest): List<TenantPublicData>

    /**
     * Takes the device id as a bare String rather than a request model, unlike the calls around
     * it.
     */
    suspend fun shouldUploadDatabase(deviceId: String): ShouldUploadDatabaseResponse

    suspend fun hasChangedTrials(request: HasChangedTrialsRequest): HasChangedTrialsResponse

    /**
     * This call and getMeasurementUploadURL return the same UploadURLResponse type, so file and
     * measurement uploads read their answer the same way.
     */
    suspend fun getFileUploadURL(request: FileUploadRequest): UploadURLResponse

    suspend fun getMeasurementUploadURL(request: MeasurementUploadRequest): UploadURLResponse

    suspend fun confirmFileUploaded(request: ConfirmFileUploadRequest): ConfirmFileUploadResponse

    /**
     * Answers with the same ConfirmFileUploadResponse type as confirmFileUploaded.
     */
    suspend fun confirmMeasurementUploaded(request: ConfirmMeasurementUploadRequest): ConfirmFileUploadResponse

    /**
     * Returns nothing, so any failure can only surface as an exception; the same holds for
     * updateFCMToken.
     */
    suspend fun confirmFileUploadFinished(request: ConfirmFileUploadFinishedRequest)

    /**
     * Takes only a BaseRequest, with no upload-specific model.
     */
    suspend fun confirmDatabaseUpload(request: BaseRequest): ConfirmDatabaseUploadResponse

    suspend fun updateFCMToken(request: FCMTokenRequest)

    /**
     * The minimum app version the tenant accepts.
     */
    suspend fun getMinimumRequiredAppVersion(): MinimumRequiredAppVersionResponse
}
