package app.download2

import app.network2.HttpResponse
import io.ktor.util.reflect.typeInfo
import networking.models.response.UploadURLResponse

/**
 * Convert UploadURLResponse.
 * @receiver The ktor [HttpResponse] object
 * @return UploadURLResponse
 */
suspend fun HttpResponse.UploadUrlRetryCall(): UploadURLResponse =
    call.bodyNullable(typeInfo<UploadURLResponse>()) as UploadURLResponse
