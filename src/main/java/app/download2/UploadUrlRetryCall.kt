package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse

/**
 * Convert UploadURLResponse.
 * @receiver The ktor [HttpResponse] object
 * @return UploadURLResponse
 */
suspend fun HttpResponse.UploadUrlRetryCall(): UploadURLResponse =
    call.bodyNullable(typeInfo<UploadURLResponse>()) as UploadURLResponse
