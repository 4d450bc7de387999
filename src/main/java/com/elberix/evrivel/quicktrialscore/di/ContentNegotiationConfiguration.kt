/*
 * Registers JSON content negotiation on the Ktor client, so request and response bodies are
 * encoded and decoded with customJson.
 */
package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.serialization.kotlinx.json.json

internal object ContentNegotiationConfiguration : (ContentNegotiationConfig) -> Unit {
    override fun invoke(install: ContentNegotiationConfig) {
        install.apply { json(customJson) }
    }
}
