package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse

/**
 * Convert ConfirmFileUploadResponse.
 * @receiver The ktor [HttpResponse] object
 * @return ConfirmFileUploadResponse
 */
suspend fun HttpResponse.ConfirmFileUploadRetryCall(): ConfirmFileUploadResponse =
    call.bodyNullable(typeInfo<ConfirmFileUploadResponse>()) as ConfirmFileUploadResponse
