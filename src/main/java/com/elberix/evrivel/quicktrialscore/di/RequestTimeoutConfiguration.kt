/*
 * Applies a single timeout value, in milliseconds, both as the whole-request limit and as the
 * maximum idle time between socket data packets.
 */
package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.HttpTimeoutConfig

internal class RequestTimeoutConfiguration(private val requestTimeout: Long)
    : (HttpTimeoutConfig) -> Unit {
    override fun invoke(install: HttpTimeoutConfig) {
        install.apply {
            requestTimeoutMillis = this@RequestTimeoutConfiguration.requestTimeout
            socketTimeoutMillis = this@RequestTimeoutConfiguration.requestTimeout
        }
    }
}
