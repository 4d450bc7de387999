package api

import app.download2.CloudSyncApi
import app.sync5.SyncDataRequest
import app.sync6.SyncTrialRequest
import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.rx3.rxCompletable
import kotlinx.coroutines.rx3.rxSingle
import networking.request.ConfirmFileUploadFinishedRequest
import networking.request.FileUploadedRequest
import networking.request.LruCache2
import networking.request.Logger
import networking.request.MeasurementUploadRequest
import networking.request.SubmitFormRequest
import networking.request.TenantRequest
import okhttp3.RequestBody

/**
 * Trial remote repository.
 */
class TrialRemoteRepository(
    private val api: CloudSyncApi,
    private val gcAPI: CloudStorageApiService
) : ApiClient {

    /**
     * Every result is exposed as Single<Any>, so callers must cast to the response type they
     * expect.
     */
    override fun fetchList(request: SyncDataRequest, uploadOnly: Boolean): Single<Any> {
        // The suspend call starts only on subscription, runs again for each subscriber and is
        // cancelled on dispose; a thrown exception reaches onError.
        return rxSingle {
            api.sync(request, uploadOnly)
        }
    }

    override fun fetchDetail(request: TenantRequest): Single<Any> {
        return rxSingle {
            api.updateTenant(request)
        }
    }

    override fun updateItem(request: LruCache2): Single<Any> {
        return rxSingle {
            api.requestUploadUrl(request)
        }
    }

    override fun loadAll(): Single<Any> {
        return rxSingle {
            api.fetchDataEntry()
        }
    }

    override fun createItem(request: FileUploadedRequest): Single<Any> {
        return rxSingle {
            api.confirmFileUploaded(request)
        }
    }

    override fun deleteItem(request: Logger): Single<Any> {
        return rxSingle {
            api.hasChangedTrials(request)
        }
    }

    override fun submitForm(request: SubmitFormRequest): Single<Any> {
        return rxSingle {
            api.confirmMeasurementFileUploaded(request)
        }
    }

    override fun uploadFile(
        url: String,
        headers: Map<String, String>,
        body: RequestBody
    ): Completable {
        // Returned as-is, so when the upload starts and how its errors surface is decided by gcAPI
        // rather than a coroutine bridge.
        return gcAPI.uploadFile(url, headers, body)
    }

    override fun updateSettings(request: MeasurementUploadRequest): Single<Any> {
        return rxSingle {
            api.requestMeasurementUploadUrl(request)
        }
    }

    override fun observeChanges(request: ConfirmFileUploadFinishedRequest): Completable {
        // Any value the call returns is discarded; only completion or an exception is emitted.
        return rxCompletable { api.confirmFinishedFileUpload(request) }
    }

    override fun loadCurrentUser(): Single<Any> {
        return rxSingle {
            api.fetchTrials()
        }
    }

    override fun postMessage(trialId: String, request: SyncTrialRequest): Single<Any> {
        return rxSingle {
            api.uploadTrialSync(trialId, request)
        }
    }
}
