package net.valdelia

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.CertificatePinner
import app.auth.CertificatePins

/**
 * Each host may carry several pins, and all are added. OkHttp accepts a connection to a listed
 * host if any one pin matches.
 */
fun createPinnedEngine(): HttpClientEngine = OkHttp.create {
    config {
        certificatePinner(
            CertificatePinner.Builder().also {
                CertificatePins.instance.pinsByHost.forEach { (host, cert) ->
                    // pinsByHost is a raw Java Map (host to a set of pins)
                    (cert as Iterable<*>).forEach { pin ->
                        it.add(host as String, pin as String)
                    }
                }
            }.build()
        )
    }
}
