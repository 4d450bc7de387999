package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo

/**
 * Retrieve Unit result.
 *
 * Reads the response body as [Unit].
 *
 * @receiver The ktor [HttpResponse] object
 * @return The result of type [Unit].
 */
suspend fun HttpResponse.UnitResultCall(): Unit =
    call.bodyNullable(typeInfo<Unit>()) as Unit
