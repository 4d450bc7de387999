/*
 * Adapts the CloudSyncApi client to the Rx-based ApiClient interface, so callers receive Single or
 * Completable streams. Every method but uploadFile wraps one api call in rxSingle or
 * rxCompletable. Each of those starts a coroutine on every subscription and passes its result or
 * thrown error to the subscriber. uploadFile instead hands off to CloudStorageApiService, which
 * already returns a Completable. The class holds no state beyond the two injected clients.
 */
package api

import app.download2.CloudSyncApi
import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequest
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.rx3.rxCompletable
import kotlinx.coroutines.rx3.rxSingle
import networking.request.ConfirmFileUploadFinishedRequest
import networking.request.ConfirmFileUploadRequest
import networking.request.ConfirmMeasurementUploadRequest
import networking.request.FileUploadRequest
import networking.request.HasChangedTrialsRequest
import networking.request.MeasurementUploadRequest
import networking.models.response.TrialIndexDataAPIModel
import okhttp3.RequestBody

/**
 * Trial remote repository.
 */
class TrialRemoteRepository(
    private val api: CloudSyncApi,
    private val gcAPI: CloudStorageApiService
) : ApiClient {

    /**
     * The Single is cold: each subscription runs a fresh coroutine, so subscribing twice sends the
     * sync request twice. syncBack is forwarded unchanged.
     */
    override fun sync(request: SyncDataRequest, syncBack: Boolean): Single<Any> {
        return rxSingle {
            api.sync(request, syncBack)
        }
    }

    override fun syncTenant(request: SyncTenantRequest): Single<Any> {
        return rxSingle {
            api.syncTenant(request)
        }
    }

    override fun requestUploadUrl(request: FileUploadRequest): Single<Any> {
        return rxSingle {
            api.requestUploadUrl(request)
        }
    }

    override fun fetchDataEntry(): Single<Any> {
        return rxSingle {
            api.fetchDataEntry()
        }
    }

    override fun confirmFileUploaded(request: ConfirmFileUploadRequest): Single<Any> {
        return rxSingle {
            api.confirmFileUploaded(request)
        }
    }

    override fun hasChangedTrials(request: HasChangedTrialsRequest): Single<Any> {
        return rxSingle {
            api.hasChangedTrials(request)
        }
    }

    override fun confirmMeasurementFileUploaded(request: ConfirmMeasurementUploadRequest): Single<Any> {
        return rxSingle {
            api.confirmMeasurementFileUploaded(request)
        }
    }

    override fun uploadFile(
        url: String,
        headers: Map<String, String>,
        body: RequestBody
    ): Completable {
        // Returned as is without rxSingle, so laziness, threading and errors follow the
        // Completable that gcAPI builds.
        return gcAPI.uploadFile(url, headers, body)
    }

    override fun requestMeasurementUploadUrl(request: MeasurementUploadRequest): Single<Any> {
        return rxSingle {
            api.requestMeasurementUploadUrl(request)
        }
    }

    override fun confirmFinishedFileUpload(request: ConfirmFileUploadFinishedRequest): Completable {
        // rxCompletable discards whatever the call returns, so subscribers see only completion or
        // the thrown error.
        return rxCompletable { api.confirmFinishedFileUpload(request) }
    }

    /**
     * Backed by api.fetchTrials. Unlike the other Single methods, this one emits a typed list
     * instead of Any.
     */
    override fun getTrialIndex(): Single<List<TrialIndexDataAPIModel>> {
        return rxSingle {
            api.fetchTrials()
        }
    }

    override fun syncTrial(trialId: String, request: SyncTrialRequest): Single<Any> {
        return rxSingle {
            api.syncTrial(trialId, request)
        }
    }
}
