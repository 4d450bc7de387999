/*
 * Logs all request and response data, including headers and bodies, through Kermit, with the
 * Authorization header value masked.
 */
package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.LoggingConfig

internal object LoggingConfiguration : (LoggingConfig) -> Unit {
    override fun invoke(install: LoggingConfig) {
        install.apply {
            level = LogLevel.ALL
            sanitizeHeader(predicate = AuthorizationHeaderFilter)
            logger = KermitKtorLogger()
        }
    }
}
