package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.HasChangedTrialsResponse

/**
 * Convert HasChangedTrialsResponse.
 * @receiver The ktor [HttpResponse] object
 * @return HasChangedTrialsResponse
 */
suspend fun HttpResponse.HasChangedTrialsCall(): HasChangedTrialsResponse =
    call.bodyNullable(typeInfo<HasChangedTrialsResponse>()) as HasChangedTrialsResponse
