/*
 * Deserializes a response body into ShouldUploadDatabaseResponse through the client's configured
 * body conversion.
 */
package app.download2

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.ShouldUploadDatabaseResponse

suspend fun HttpResponse.shouldUploadDatabaseRequest(): ShouldUploadDatabaseResponse =
    body<ShouldUploadDatabaseResponse>()
