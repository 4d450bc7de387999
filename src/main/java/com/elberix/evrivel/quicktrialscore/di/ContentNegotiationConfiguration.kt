package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

internal object ContentNegotiationConfiguration : (ContentNegotiation.Config) -> Unit {
    override fun invoke(install: ContentNegotiation.Config) {
        // Bodies are serialized with the shared customJson, not Ktor's default Json settings.
        install.apply { json(customJson) }
    }
}
