/*
 * Wraps a Ktor HttpClient as a set of suspend calls to a tenant-scoped sync backend, covering
 * tenant lookup, trial listing and sync, file and measurement upload URLs and their confirmations,
 * device checks and FCM token registration. The calls come in two groups: the app's own methods
 * take nullable app-side request models and decode each reply with a dedicated response decoder,
 * and the API overrides take the core module's models and go through the generic send helper.
 * Every call switches to the injected dispatcher, sends JSON, and decodes the reply inside
 * logger.trackSuspend, tagged with a parse event built from the request URL. Tenant-scoped paths
 * read tenantProvider again on each call, so a tenant switch takes effect on the next request.
 */
package app.download2

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.auth.requireAuth
import app.auth.requireRequestCompression
import app.auth.skipResponseDecompression
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncTenantRequest as CoreSyncTenantRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequest as CoreSyncTrialRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumRequiredAndroidAppVersionResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.MinimumRequiredAppVersionResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.TrialIndexData
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponse as CoreSyncTrialResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import networking.models.response.AppUpdateResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmDatabaseUploadResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.HasChangedTrialsResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.SelectedTenant
import com.elberix.evrivel.quicktrialscore.networking.models.response.ShouldUploadDatabaseResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData
import networking.models.response.TrialIndexDataAPIModel
import networking.request.BaseRequest
import networking.request.ConfirmFileUploadFinishedRequest
import networking.request.ConfirmFileUploadRequest
import networking.request.ConfirmMeasurementUploadRequest
import networking.request.FCMTokenRequest
import networking.request.FileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.GetTenantListByEmailRequest
import networking.request.HasChangedTrialsRequest
import networking.request.MeasurementUploadRequest
import tenant.sync.SyncTenantResponse
import app.sync6.SyncTrialRequest
import networking.request.SyncTenantRequest
import sync.trial.SyncTrialResponse
import com.elberix.evrivel.quicktrialscore.networking.models.request.BaseRequest as CoreBaseRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadFinishedRequest as CoreConfirmFileUploadFinishedRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadRequest as CoreConfirmFileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmMeasurementUploadRequest as CoreConfirmMeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.FCMTokenRequest as CoreFCMTokenRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.FileUploadRequest as CoreFileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.HasChangedTrialsRequest as CoreHasChangedTrialsRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.MeasurementUploadRequest as CoreMeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant.SyncTenantResponse as CoreSyncTenantResponse

/**
 * dispatcher runs both the network request and the decoding, client does the HTTP work, and logger
 * wraps every decode step. tenantProvider is a function rather than a fixed id, so it is called
 * once per request while the path is built. If it returns null, Kotlin string concatenation puts
 * the text null into the path.
 */
class CloudSyncApi(
    private val dispatcher: CoroutineDispatcher,
    private val client: HttpClient,
    private val logger: Logger,
    private val tenantProvider: () -> String?,
) : API {
    /**
     * The URL is built before withContext, so tenantProvider runs on the caller's context, not on
     * dispatcher. The same holds for every method that builds url first.
     */
    suspend fun confirmDatabaseUploaded(data: BaseRequest?): ConfirmDatabaseUploadResponse {
        val url = "api/t/" + tenantProvider() + "/v1/sync/confirm_database_uploaded/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    // A null request sends a POST with no body at all, not a JSON null. Every
                    // method with a body applies this same rule.
                    setBody<Any>(data)
                }
            }
            // The decoded value is the method's result. trackSuspend returns whatever the block
            // produces, which is the only way the declared return type can be met.
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.ConfirmDatabaseUploadCall() }
        }
    }

    /**
     * This call follows the same POST pattern but yields Unit, so the decoder only consumes the
     * reply.
     */
    suspend fun confirmFinishedFileUpload(data: ConfirmFileUploadFinishedRequest?): Unit {
        val url = "api/t/" + tenantProvider() + "/v1/sync/confirm_finished_file_upload/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.UnitResultCall() }
        }
    }

    /**
     * Sends to the same confirm_file_uploaded path as the core override confirmFileUploaded
     * further down. Kotlin tells the two apart by parameter type: a bare null argument can only
     * match this nullable overload.
     */
    suspend fun confirmFileUploaded(data: ConfirmFileUploadRequest?): ConfirmFileUploadResponse {
        val url = "api/t/" + tenantProvider() + "/v1/sync/confirm_file_uploaded/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.ConfirmFileUploadCall() }
        }
    }

    /**
     * Returns the same ConfirmFileUploadResponse type as confirmFileUploaded but decodes it with a
     * different decoder, ConfirmFileUploadRetryCall.
     */
    suspend fun confirmMeasurementFileUploaded(data: ConfirmMeasurementUploadRequest?): ConfirmFileUploadResponse {
        val url = "api/t/" + tenantProvider() + "/v1/sync/confirm_measurement_file_uploaded/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.ConfirmFileUploadRetryCall() }
        }
    }

    /**
     * The path carries no tenant, so this call does not depend on tenantProvider. The path string
     * is written twice, once for the request and once for the parse event, and both copies must be
     * changed together.
     */
    suspend fun fetchDataEntry(): List<SelectedTenant> = withContext(dispatcher) {
        val response = client.request("api/v1/tenants/data_entry/") {
            method = HttpMethod.Get
            contentType(ContentType.Application.Json)
            requireAuth()
        }
        logger.trackSuspend(AnalyticEvent.parseResponseJson("api/v1/tenants/data_entry/")) { response.SelectedTenantsListCall() }
    }

    suspend fun fetchDeviceCompliance(tenantId: String?, deviceId: String?, versionNumber: String?): AppUpdateResponse {
        // This call takes the tenant from the tenantId argument rather than from tenantProvider,
        // and none of the parts is encoded. For example, t1, d9 and 2.3 give
        // api/v2/tenants/t1/devices/d9/compliance/?version_number=2.3.
        val url = "api/v2/tenants/" + tenantId + "/devices/" + deviceId + "/compliance/?version_number=" + versionNumber
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Get
                contentType(ContentType.Application.Json)
                requireAuth()
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.AppUpdateCall() }
        }
    }

    /**
     * Asks for a file upload URL. Its decoder differs from the one used by
     * requestMeasurementUploadUrl, although both return UploadURLResponse.
     */
    suspend fun requestUploadUrl(data: FileUploadRequest?): UploadURLResponse {
        val url = "api/t/" + tenantProvider() + "/v1/sync/upload_url/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.UploadUrlCall() }
        }
    }

    /**
     * This is the measurement variant of requestUploadUrl, on the upload_measurement_url path and
     * decoded with UploadUrlRetryCall.
     */
    suspend fun requestMeasurementUploadUrl(data: MeasurementUploadRequest?): UploadURLResponse {
        val url = "api/t/" + tenantProvider() + "/v1/sync/upload_measurement_url/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.UploadUrlRetryCall() }
        }
    }

    // Called before a tenant is known, so the request goes out without authentication.
    suspend fun listTenantsByEmail(data: GetTenantListByEmailRequest?): List<TenantPublicData> = withContext(dispatcher) {
        // The builder calls neither requireAuth nor any other auth helper. The path has no tenant
        // and no version segment, and the core override getTenantsListByEmail matches this by
        // passing authRequired = false.
        val response = client.request("api/tenants/list_by_email/") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            if (data != null) {
                setBody<Any>(data)
            }
        }
        logger.trackSuspend(AnalyticEvent.parseResponseJson("api/tenants/list_by_email/")) { response.TenantPublicDataListCall() }
    }

    /**
     * Yields app-side TrialIndexDataAPIModel items, whereas getTrialsList hits the same path and
     * reads TrialIndexData through send.
     */
    suspend fun fetchTrials(): List<TrialIndexDataAPIModel> {
        val url = "api/v2/tenants/" + tenantProvider() + "/trials/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Get
                contentType(ContentType.Application.Json)
                requireAuth()
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.TrialIndexListCall() }
        }
    }

    /**
     * Overloads the core hasChangedTrials below, with the same path and method. Only the request
     * model type and the decoder differ.
     */
    suspend fun hasChangedTrials(data: HasChangedTrialsRequest?): HasChangedTrialsResponse {
        val url = "api/t/" + tenantProvider() + "/v1/sync/has_changed_trials/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.HasChangedTrialsCall() }
        }
    }

    /**
     * A GET on the device resource whose reply is read as ShouldUploadDatabaseResponse. The core
     * shouldUploadDatabase sends the identical request.
     */
    suspend fun fetchDevice(deviceId: String?): ShouldUploadDatabaseResponse {
        val url = "api/v2/tenants/" + tenantProvider() + "/devices/" + deviceId + "/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Get
                contentType(ContentType.Application.Json)
                requireAuth()
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.shouldUploadDatabaseRequest() }
        }
    }

    /**
     * The flag picks one of two request shapes. Both compress the request body, and only the true
     * branch also skips automatic response decompression and decodes with gzipSyncDataDecoder. The
     * core syncData passes its syncBack flag straight into this parameter.
     */
    suspend fun sync(data: SyncDataRequest?, responseDecompressionEnabled: Boolean): SyncDataResponse {
        // For example, tenant t1 with the flag false gives api/t/t1/v1/sync/?sync_back=false. With
        // the flag true the result is api/t/t1/v1/sync/ with no query.
        val query = if (responseDecompressionEnabled) "" else "?sync_back=false"
        val url = "api/t/" + tenantProvider() + "/v1/sync/" + query
        if (responseDecompressionEnabled) {
            // The server sends data back, so the response is handled raw as well.
            return withContext(dispatcher) {
                val response = client.request(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    requireAuth()
                    requireRequestCompression()
                    skipResponseDecompression()
                    if (data != null) {
                        setBody<Any>(data)
                    }
                }
                logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.gzipSyncDataDecoder() }
            }
        }
        // Reached only when the flag is false. The reply goes through the normal response pipeline
        // and is decoded by syncDataRequest.
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                requireRequestCompression()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.syncDataRequest() }
        }
    }

    /**
     * A PATCH on the tenant resource. A null request sends the PATCH with no body.
     */
    suspend fun updateTenant(data: SyncTenantRequest?): SyncTenantResponse {
        val url = "api/v2/tenants/" + tenantProvider() + "/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Patch
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.syncTenantRequest() }
        }
    }

    /**
     * Unlike sync, this call skips response decompression without compressing the request. Its
     * reply is read by gzipSyncDataWithoutBackDecoder, which ties the two settings together.
     */
    suspend fun uploadTrialSync(trialId: String?, data: SyncTrialRequest?): SyncTrialResponse {
        val url = "api/v2/tenants/" + tenantProvider() + "/trials/" + trialId + "/sync/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                skipResponseDecompression()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.gzipSyncDataWithoutBackDecoder() }
        }
    }

    /**
     * Registers the token under the current tenant. The reply is consumed by unitRequest and
     * nothing is returned.
     */
    suspend fun registerFcmToken(data: FCMTokenRequest?): Unit {
        val url = "api/v2/tenants/" + tenantProvider() + "/fcm_tokens/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.unitRequest() }
        }
    }

    // The core's API on the core's models: the same endpoints, methods and headers as above.
    override suspend fun syncData(request: SyncDataRequest, syncBack: Boolean) = sync(request, syncBack)

    /**
     * This goes through send, which adds neither skipResponseDecompression nor a gzip decoder, and
     * it reads the body with body<T>(). That differs from uploadTrialSync on the same path.
     */
    override suspend fun syncTrial(trialId: String, request: CoreSyncTrialRequest): CoreSyncTrialResponse =
        send(HttpMethod.Post, "api/v2/tenants/" + tenantProvider() + "/trials/" + trialId + "/sync/", request)

    /**
     * Uses the same PATCH path as updateTenant, and T is inferred from the declared
     * CoreSyncTenantResponse.
     */
    override suspend fun syncTenant(request: CoreSyncTenantRequest): CoreSyncTenantResponse =
        send(HttpMethod.Patch, "api/v2/tenants/" + tenantProvider() + "/", request)

    /**
     * A null data argument makes send issue the GET with no body.
     */
    override suspend fun getTrialsList(): List<TrialIndexData> =
        send(HttpMethod.Get, "api/v2/tenants/" + tenantProvider() + "/trials/", null)

    /**
     * This path has no tenant and keeps authentication on through the default of send.
     */
    override suspend fun fetchTenantsList(): List<SelectedTenant> = send(HttpMethod.Get, "api/v1/tenants/data_entry/", null)

    /**
     * The only send call that turns authentication off.
     */
    override suspend fun getTenantsListByEmail(request: GetTenantListByEmailRequest): List<TenantPublicData> =
        send(HttpMethod.Post, "api/tenants/list_by_email/", request, authRequired = false)

    /**
     * Here deviceId is a non-null String, so unlike fetchDevice the path cannot contain the text
     * null for the device.
     */
    override suspend fun shouldUploadDatabase(deviceId: String): ShouldUploadDatabaseResponse =
        send(HttpMethod.Get, "api/v2/tenants/" + tenantProvider() + "/devices/" + deviceId + "/", null)

    /**
     * T is inferred from the HasChangedTrialsResponse return type.
     */
    override suspend fun hasChangedTrials(request: CoreHasChangedTrialsRequest): HasChangedTrialsResponse =
        send(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/has_changed_trials/", request)

    /**
     * T is inferred as UploadURLResponse, and the call shares its path with requestUploadUrl.
     */
    override suspend fun getFileUploadURL(request: CoreFileUploadRequest): UploadURLResponse =
        send(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/upload_url/", request)

    /**
     * Shares the measurement upload path with requestMeasurementUploadUrl.
     */
    override suspend fun getMeasurementUploadURL(request: CoreMeasurementUploadRequest): UploadURLResponse =
        send(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/upload_measurement_url/", request)

    /**
     * Decoded through body<T>() rather than ConfirmFileUploadCall.
     */
    override suspend fun confirmFileUploaded(request: CoreConfirmFileUploadRequest): ConfirmFileUploadResponse =
        send(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/confirm_file_uploaded/", request)

    /**
     * Here the override's name drops the word File, but the path stays
     * confirm_measurement_file_uploaded.
     */
    override suspend fun confirmMeasurementUploaded(request: CoreConfirmMeasurementUploadRequest): ConfirmFileUploadResponse =
        send(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/confirm_measurement_file_uploaded/", request)

    /**
     * The override declares no return type, so send<Unit> names T explicitly; without it T could
     * not be inferred.
     */
    override suspend fun confirmFileUploadFinished(request: CoreConfirmFileUploadFinishedRequest) =
        send<Unit>(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/confirm_finished_file_upload/", request)

    /**
     * The path is the one confirmDatabaseUploaded uses, with T taken from the return type.
     */
    override suspend fun confirmDatabaseUpload(request: CoreBaseRequest): ConfirmDatabaseUploadResponse =
        send(HttpMethod.Post, "api/t/" + tenantProvider() + "/v1/sync/confirm_database_uploaded/", request)

    /**
     * The explicit Unit type argument is needed here for the same reason as in
     * confirmFileUploadFinished.
     */
    override suspend fun updateFCMToken(request: CoreFCMTokenRequest) =
        send<Unit>(HttpMethod.Post, "api/v2/tenants/" + tenantProvider() + "/fcm_tokens/", request)

    /**
     * The minimum lives in the tenant's min_version. It is read with the tenant PATCH without a
     * body, which changes nothing on the server.
     */
    override suspend fun getMinimumRequiredAppVersion(): MinimumRequiredAppVersionResponse {
        // The local's type annotation fixes T as CoreSyncTenantResponse. Passing null as data
        // sends the PATCH with no body.
        val tenant: CoreSyncTenantResponse = send(HttpMethod.Patch, "api/v2/tenants/" + tenantProvider() + "/", null)
        // Only the Android number from minimumVersion is kept, wrapped in the Android-specific
        // response type.
        return MinimumRequiredAndroidAppVersionResponse(tenant.minimumVersion.androidNumber)
    }

    /**
     * The generic path behind every core override except syncData. Being inline with a reified T,
     * it keeps the caller's concrete type available for body<T>() at run time.
     */
    private suspend inline fun <reified T> send(method: HttpMethod, url: String, data: Any?, authRequired: Boolean = true): T =
        withContext(dispatcher) {
            val response = client.request(url) {
                // The explicit this is needed because the parameter named method shadows the
                // builder's method property.
                this.method = method
                contentType(ContentType.Application.Json)
                // Defaults to true, so only callers that pass false skip requireAuth.
                if (authRequired) requireAuth()
                if (data != null) setBody<Any>(data)
            }
            // The decode runs inside trackSuspend, with the same URL-based parse event as the
            // app-side methods, and its value becomes the result of send.
            logger.trackSuspend(AnalyticEvent.parseResponseJson(url)) { response.body<T>() }
        }
}
