package app.download2

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.auth.requireAuth
import app.auth.requireRequestCompression
import app.auth.skipResponseDecompression
import app.sync5.SyncDataRequest
import app.sync6.SyncTrialRequest
import app.syncdata.SyncDataResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import networking.request.BaseRequest
import networking.request.ConfirmFileUploadFinishedRequest
import networking.request.ConfirmFileUploadedRequest
import networking.request.ConfirmMeasurementFileUploadedRequest
import networking.request.HasChangedTrialsRequest
import networking.request.ListTenantsByEmailRequest
import networking.request.MeasurementUploadRequest
import networking.request.RegisterFcmTokenRequest
import networking.request.UpdateTenantRequest
import networking.request.UploadUrlRequest

/**
 * All tenant-scoped paths call tenantProvider() once per request, so a tenant switch takes effect
 * on the next call. A null tenant is concatenated as the text "null", e.g.
 * "api/t/null/v1/sync/upload_url/".
 */
class CloudSyncApi(
    private val dispatcher: CoroutineDispatcher,
    private val client: HttpClient,
    private val logger: Logger,
    private val tenantProvider: () -> String?,
) {
    suspend fun confirmDatabaseUploaded(data: BaseRequest?): ConfirmDatabaseUploadCall {
        // The tenant is read on the caller's context, before switching to the dispatcher. The URL
        // is then fixed for this request and also used as the analytics key.
        val url = "api/t/" + tenantProvider() + "/v1/sync/confirm_database_uploaded/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    // With null data no body is set, but the JSON content type is still declared.
                    setBody<Any>(data)
                }
            }
            // The body is decoded inside the logger callback, so decoding runs on the dispatcher
            // and the decoded value is whatever logRequest returns.
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<ConfirmDatabaseUploadCall>() }
        }
    }

    suspend fun confirmFinishedFileUpload(data: ConfirmFileUploadFinishedRequest?): UnitResultCall {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<UnitResultCall>() }
        }
    }

    suspend fun confirmFileUploaded(data: ConfirmFileUploadedRequest?): ConfirmFileUploadCall {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<ConfirmFileUploadCall>() }
        }
    }

    suspend fun confirmMeasurementFileUploaded(data: ConfirmMeasurementFileUploadedRequest?): ConfirmFileUploadRetryCall {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<ConfirmFileUploadRetryCall>() }
        }
    }

    /**
     * This path has no tenant segment, so it does not depend on tenantProvider.
     */
    suspend fun fetchDataEntry(): SelectedTenantsListCall = withContext(dispatcher) {
        val response = client.request("api/v1/tenants/data_entry/") {
            method = HttpMethod.Get
            contentType(ContentType.Application.Json)
            requireAuth()
        }
        logger.logRequest(AnalyticEvent.forRequest("api/v1/tenants/data_entry/")) { response.body<SelectedTenantsListCall>() }
    }

    /**
     * The tenant comes from the tenantId argument, not from tenantProvider.
     */
    suspend fun fetchDeviceCompliance(tenantId: String?, deviceId: String?, versionNumber: String?): AppUpdateCall {
        // Every value is appended unescaped. For example, tenantId "t1", deviceId "d9" and
        // versionNumber "3.2" give "api/v2/tenants/t1/devices/d9/compliance/?version_number=3.2".
        // A null versionNumber becomes "version_number=null".
        val url = "api/v2/tenants/" + tenantId + "/devices/" + deviceId + "/compliance/?version_number=" + versionNumber
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Get
                contentType(ContentType.Application.Json)
                requireAuth()
            }
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<AppUpdateCall>() }
        }
    }

    suspend fun requestUploadUrl(data: UploadUrlRequest?): UploadUrlCall {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<UploadUrlCall>() }
        }
    }

    suspend fun requestMeasurementUploadUrl(data: MeasurementUploadRequest?): UploadUrlRetryCall {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<UploadUrlRetryCall>() }
        }
    }

    // Called before a tenant is known, so the request goes out without authentication.
    suspend fun listTenantsByEmail(data: ListTenantsByEmailRequest?): TenantPublicDataListCall = withContext(dispatcher) {
        val response = client.request("api/tenants/list_by_email/") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            if (data != null) {
                setBody<Any>(data)
            }
        }
        logger.logRequest(AnalyticEvent.forRequest("api/tenants/list_by_email/")) { response.body<TenantPublicDataListCall>() }
    }

    suspend fun fetchTrials(): TrialIndexListCall {
        val url = "api/v2/tenants/" + tenantProvider() + "/trials/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Get
                contentType(ContentType.Application.Json)
                requireAuth()
            }
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<TrialIndexListCall>() }
        }
    }

    suspend fun hasChangedTrials(data: HasChangedTrialsRequest?): HasChangedTrialsCall {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<HasChangedTrialsCall>() }
        }
    }

    suspend fun fetchDevice(deviceId: String?): ShouldUploadDatabaseRequest {
        // A null deviceId yields ".../devices/null/". The trailing slash is part of the path.
        val url = "api/v2/tenants/" + tenantProvider() + "/devices/" + deviceId + "/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Get
                contentType(ContentType.Application.Json)
                requireAuth()
            }
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<ShouldUploadDatabaseRequest>() }
        }
    }

    /**
     * Both branches use the same method, body and request compression. They differ only in the
     * query string and in whether response decompression is skipped.
     */
    suspend fun sync(data: SyncDataRequest?, responseDecompressionEnabled: Boolean): SyncDataResponse {
        // For tenant "acme": true gives "api/t/acme/v1/sync/", and false gives
        // "api/t/acme/v1/sync/?sync_back=false".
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
                logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<SyncDataResponse>() }
            }
        }
        // This branch is reached only when responseDecompressionEnabled is false. The response
        // therefore goes through the client's normal decompression.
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<SyncDataResponse>() }
        }
    }

    suspend fun updateTenant(data: UpdateTenantRequest?): SyncTenantRequest {
        val url = "api/v2/tenants/" + tenantProvider() + "/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                // PATCH sends only the fields in data. With null data the request has no body.
                method = HttpMethod.Patch
                contentType(ContentType.Application.Json)
                requireAuth()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<SyncTenantRequest>() }
        }
    }

    /**
     * The trialId is placed in the path as is, so a null trialId becomes "/trials/null/sync/".
     */
    suspend fun uploadTrialSync(trialId: String?, data: SyncTrialRequest?): GzipSyncDataWithoutBackDecoder {
        val url = "api/v2/tenants/" + tenantProvider() + "/trials/" + trialId + "/sync/"
        return withContext(dispatcher) {
            val response = client.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                requireAuth()
                // Unlike sync, this call does not use requireRequestCompression. It sets only
                // skipResponseDecompression, so the response is decoded without the client's
                // decompression step.
                skipResponseDecompression()
                if (data != null) {
                    setBody<Any>(data)
                }
            }
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<GzipSyncDataWithoutBackDecoder>() }
        }
    }

    /**
     * Tenant-scoped like the others, so the token is registered under whatever tenant
     * tenantProvider returns at call time.
     */
    suspend fun registerFcmToken(data: RegisterFcmTokenRequest?): UnitRequest {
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
            logger.logRequest(AnalyticEvent.forRequest(url)) { response.body<UnitRequest>() }
        }
    }
}
