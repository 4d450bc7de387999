package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.HttpTimeout

internal class RequestTimeoutConfiguration(private val requestTimeout: Long)
    : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(install: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        install.apply {
            requestTimeoutMillis = this@RequestTimeoutConfiguration.requestTimeout
            // One millisecond value limits both the whole request and the wait between received
            // packets.
            socketTimeoutMillis = this@RequestTimeoutConfiguration.requestTimeout
        }
    }
}
