package com.elberix.evrivel.quicktrialscore.di

import io.ktor.http.HttpHeaders

/**
 * Used as a filter in the Ktor (Http Client) Logging plugin to prevent the "Authorization" header
 * from appearing in logs - this is done to prevent exposing potentially sensitive data such as the
 * participant's tokens.
 */
internal object AuthorizationHeaderFilter : (String) -> Boolean {
    /**
     * Returning true makes the logging plugin mask this header's value, while other headers log
     * unchanged.
     */
    override fun invoke(header: String): Boolean = header == HttpHeaders.Authorization
}
