/*
 * Sets defaults for the Ktor client's requests. These are the base URL, an Accept-Language header
 * carrying the given language code, and a custom Time-Zone header with the system default zone ID.
 */
package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

import kotlinx.datetime.TimeZone

internal class DefaultRequestConfiguration(
    private val baseURL: String,
    private val languageCode: String,
) : (DefaultRequest.DefaultRequestBuilder) -> Unit {
    override fun invoke(install: DefaultRequest.DefaultRequestBuilder) {
        install.apply {
            url(baseURL)
            header(HttpHeaders.AcceptLanguage, languageCode)
            header("Time-Zone", TimeZone.currentSystemDefault().id)
        }
    }
}
