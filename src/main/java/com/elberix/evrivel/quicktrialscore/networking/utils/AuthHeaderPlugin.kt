package com.elberix.evrivel.quicktrialscore.networking.utils

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.util.AttributeKey

import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

val AuthRequiredAttribute = AttributeKey<Boolean>("AuthRequired")

/**
 * A Ktor client plugin that injects an Authorization header into requests marked with [authRequired].
 * If a getToken request exceeds the specified timeout, a [TokenTimeoutException] is thrown.
 * If the token provider returns a null value, the request is aborted and an
 * [InvalidTokenException] is thrown.
 */
val AuthPlugin = createClientPlugin("AuthPlugin", ::AuthPluginConfig) {
    val tokenTimeoutMillis = pluginConfig.tokenTimeoutMillis
    val tokenProvider = pluginConfig.tokenProvider

    onRequest { builder, _ ->
        if (builder.attributes.getOrNull(AuthRequiredAttribute) != true) return@onRequest
        val token = try {
            withTimeout(tokenTimeoutMillis) {
                // With no provider configured this is null, so every marked request throws
                // InvalidTokenException.
                tokenProvider?.getToken()
            }
        } catch (e: TimeoutCancellationException) {
            throw TokenTimeoutException()
        } ?: throw InvalidTokenException()
        // The token is sent verbatim, so any scheme prefix such as "Bearer" must come from the
        // provider.
        builder.headers.append(HttpHeaders.Authorization, token)
    }
}

fun HttpRequestBuilder.authRequired() {
    attributes.put(AuthRequiredAttribute, true)
}
