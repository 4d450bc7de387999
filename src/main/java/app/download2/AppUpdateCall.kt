package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import networking.models.response.AppUpdateResponse

/**
 * Convert AppUpdateResponse.
 * @receiver The ktor [HttpResponse] object
 * @return AppUpdateResponse
 */
suspend fun HttpResponse.AppUpdateCall(): AppUpdateResponse =
    call.bodyNullable(typeInfo<AppUpdateResponse>()) as AppUpdateResponse
