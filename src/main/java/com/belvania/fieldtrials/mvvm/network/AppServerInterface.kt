/*
 * Declares the app server calls as RxJava types. Each Single delivers one parsed response or an
 * error, while the two Completable methods report only completion or failure. Requests and
 * responses are the shared networking models. uploadToCloudStorage alone works on a raw URL,
 * headers and an OkHttp body instead of a request model.
 */
package com.belvania.fieldtrials.mvvm.network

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

import okhttp3.RequestBody

interface AppServerInterface {
    /**
     * Returns public tenant data, unlike fetchTenantList, which returns SelectedTenant entries.
     */
    fun getTenantListByEmail(request: GetTenantListByEmailRequest): Single<List<TenantPublicData>>

    fun fetchTenantList(): Single<List<SelectedTenant>>

    fun getTenantData(request: SyncTenantRequest): Single<SyncTenantResponse>

    /**
     * TrialIndexApiToDataMapper.map turns each TrialIndexData into a stored trial with its sites.
     */
    fun getTrialList(): Single<List<TrialIndexData>>

    /**
     * The trial id is passed separately from the request body.
     */
    fun syncTrial(trialId: String, request: SyncTrialRequest): Single<SyncTrialResponse>

    /**
     * The syncBack flag is passed beside the request model rather than inside it.
     */
    fun syncData(request: SyncDataRequest, syncBack: Boolean): Single<SyncDataResponse>

    /**
     * Measurements and files each have a URL request returning UploadURLResponse and a confirm
     * call returning ConfirmFileUploadResponse.
     */
    fun getMeasurementUploadUrl(request: MeasurementUploadRequest): Single<UploadURLResponse>

    fun hasChangedTrials(request: HasChangedTrialsRequest): Single<HasChangedTrialsResponse>

    fun confirmMeasurementUploaded(request: ConfirmMeasurementUploadRequest): Single<ConfirmFileUploadResponse>

    fun getFileUploadUrl(request: FileUploadRequest): Single<UploadURLResponse>

    fun confirmFileUploaded(request: ConfirmFileUploadRequest): Single<ConfirmFileUploadResponse>

    /**
     * Unlike the other confirm calls, this one yields no response body, only completion.
     */
    fun confirmFileUploadFinished(request: ConfirmFileUploadFinishedRequest): Completable

    /**
     * Keyed by device id alone, with no request model.
     */
    fun shouldUploadDatabase(deviceId: String): Single<ShouldUploadDatabaseResponse>

    fun minRequiredAppVersion(): Single<MinimumRequiredAppVersionResponse>

    /**
     * Takes the destination URL and headers as given, so it does not go through the app server's
     * request models.
     */
    fun uploadToCloudStorage(url: String, headers: Map<String, String>, body: RequestBody): Completable
}
