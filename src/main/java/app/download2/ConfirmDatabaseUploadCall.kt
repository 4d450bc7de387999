package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmDatabaseUploadResponse

/**
 * Convert ConfirmDatabaseUploadResponse.
 * @receiver The ktor [HttpResponse] object
 * @return ConfirmDatabaseUploadResponse
 */
suspend fun HttpResponse.ConfirmDatabaseUploadCall(): ConfirmDatabaseUploadResponse =
    call.bodyNullable(typeInfo<ConfirmDatabaseUploadResponse>()) as ConfirmDatabaseUploadResponse
