/*
 * Exposes the backend's calls as RxJava types. Each method except the cloud storage upload wraps
 * one call on api in rxSingle or rxCompletable, so the call starts only when the returned Single
 * or Completable is subscribed, and it runs again on every new subscription. An exception thrown
 * by the call reaches the subscriber as an error instead of being thrown to the caller. The
 * storage upload goes straight to gcAPI, whose Completable is returned as is. No state is held
 * beyond the two injected services, and the class enforces no order between its calls.
 */
package com.belvania.fieldtrials.mvvm.network

import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadFinishedRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmMeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.FileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.GetTenantListByEmailRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.HasChangedTrialsRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.MeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequest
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

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

import kotlinx.coroutines.rx3.rxCompletable
import kotlinx.coroutines.rx3.rxSingle

import okhttp3.RequestBody

/**
 * Holds api for every backend call and gcAPI only for the storage upload; both are private vals
 * set once by the constructor.
 */
class AppServer(
        private val api: API,
        private val gcAPI:CloudStorageApiService
) : AppServerInterface {
    /**
     * No context is passed to rxSingle, so the block runs on Dispatchers.Default unless the called
     * method switches context itself.
     */
    override fun shouldUploadDatabase(deviceId: String): Single<ShouldUploadDatabaseResponse> = rxSingle { api.shouldUploadDatabase(deviceId) }

    override fun getTrialList(): Single<List<TrialIndexData>> = rxSingle { api.getTrialsList() }

    /**
     * request and syncBack go to api.syncData exactly as given; this class neither checks nor
     * alters them, so any meaning of syncBack is decided by the API.
     */
    override fun syncData(request: SyncDataRequest, syncBack: Boolean): Single<SyncDataResponse> = rxSingle { api.syncData(request, syncBack) }

    override fun syncTrial(trialId: String, request: SyncTrialRequest): Single<SyncTrialResponse> = rxSingle { api.syncTrial(trialId, request) }

    override fun getTenantData(request: SyncTenantRequest): Single<SyncTenantResponse> = rxSingle { api.syncTenant(request) }

    override fun getTenantListByEmail(request: GetTenantListByEmailRequest): Single<List<TenantPublicData>> = rxSingle { api.getTenantsListByEmail(request) }

    override fun getFileUploadUrl(request: FileUploadRequest): Single<UploadURLResponse> = rxSingle { api.getFileUploadURL(request) }

    override fun getMeasurementUploadUrl(request: MeasurementUploadRequest): Single<UploadURLResponse> = rxSingle { api.getMeasurementUploadURL(request) }


    /**
     * Not wrapped in a coroutine builder: gcAPI.uploadFile is invoked as soon as this method is
     * called, and whatever it does before subscription is up to that method. url, headers and body
     * are forwarded unchanged.
     */
    override fun uploadToCloudStorage(url: String, headers: Map<String, String>, body: RequestBody): Completable {
        return gcAPI.uploadFile(url, headers, body)
    }

    override fun confirmFileUploaded(request: ConfirmFileUploadRequest): Single<ConfirmFileUploadResponse> = rxSingle{api.confirmFileUploaded(request)}
    override fun confirmMeasurementUploaded(request: ConfirmMeasurementUploadRequest): Single<ConfirmFileUploadResponse> = rxSingle{api.confirmMeasurementUploaded(request)}
    /**
     * rxCompletable discards whatever the call returns, so the subscriber learns only whether it
     * finished or failed.
     */
    override fun confirmFileUploadFinished(request: ConfirmFileUploadFinishedRequest): Completable =rxCompletable { api.confirmFileUploadFinished(request) }

    override fun fetchTenantList(): Single<List<SelectedTenant>> = rxSingle { api.fetchTenantsList() }

    override fun minRequiredAppVersion(): Single<MinimumRequiredAppVersionResponse> = rxSingle { api.getMinimumRequiredAppVersion()}

    override fun hasChangedTrials(request: HasChangedTrialsRequest): Single<HasChangedTrialsResponse> = rxSingle { api.hasChangedTrials(request)}


}
