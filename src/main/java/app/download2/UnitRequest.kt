/*
 * Receives a response as Unit, so callers get no content from it.
 */
package app.download2

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun HttpResponse.unitRequest(): Unit =
    body<Unit>()
