/*
 * Attaches an Authorization header to requests that requireAuth has flagged by storing true under
 * AuthRequiredKey. At send time the onRequest hook checks that flag and asks the configured
 * handler for a token within the timeout. It then appends the token, but a timeout or a null token
 * throws instead and aborts the request.
 */
package app.auth

import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException as AuthTokenMissingException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException as AuthTokenTimeoutException
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.reflect.typeOf

// For requests marked as requiring auth, fetches a token within the configured timeout and sets it as a header.
val AuthPlugin: ClientPlugin<RequestPolicy> =
    createClientPlugin(
        "AuthPlugin",
        ::RequestPolicy,
    ) {
        // Read once when the plugin is installed, so every request shares these values.
        val timeout = pluginConfig.timeoutMillis
        val handler = pluginConfig.handler

        onRequest { ctx, _ ->

            val required = ctx.attributes.getOrNull(AuthRequiredKey) == true

            // A missing attribute counts as false, so only requests marked by requireAuth get a
            // token.
            if (!required) return@onRequest

            val token =
                try {
                    withTimeout(timeout) {
                        // With no handler the token is null, and the request fails below with the
                        // missing-token error.
                        handler?.execute() as String?
                    }
                } catch (e: TimeoutCancellationException) {
                    // Surfaces the expiry as an auth-specific error rather than as a coroutine
                    // cancellation.
                    throw AuthTokenTimeoutException()
                }

            if (token == null) {
                throw AuthTokenMissingException()
            }

            ctx.headers.append(HttpHeaders.Authorization, token)
        }
    }

val AuthRequiredKey =
    AttributeKey<Boolean>(
        "AuthRequired",
        TypeInfo(
            Boolean::class,
            // Type info falls back to null when the KType cannot be created.
            try {
                typeOf<Boolean>()
            } catch (e: Throwable) {
                null
            },
        ),
    )

fun HttpRequestBuilder.requireAuth() {
    attributes.put(AuthRequiredKey, true)
}
