package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging

internal object LoggingConfiguration : (Logging.Config) -> Unit {
    override fun invoke(install: Logging.Config) {
        install.apply {
            // ALL logs headers and bodies, and only the Authorization header value is masked.
            level = LogLevel.ALL
            sanitizeHeader(predicate = AuthorizationHeaderFilter)
            logger = KermitKtorLogger()
        }
    }
}
