package app.download2

import app.network2.HttpResponse
import io.ktor.util.reflect.typeInfo
import networking.models.response.ConfirmDatabaseUploadResponse

/**
 * Convert ConfirmDatabaseUploadResponse.
 * @receiver The ktor [HttpResponse] object
 * @return ConfirmDatabaseUploadResponse
 */
suspend fun HttpResponse.ConfirmDatabaseUploadCall(): ConfirmDatabaseUploadResponse =
    call.bodyNullable(typeInfo<ConfirmDatabaseUploadResponse>()) as ConfirmDatabaseUploadResponse
