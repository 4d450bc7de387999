package net.valdelia

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.CertificatePinner
import app.auth.CertificatePins

/**
 * Each host may carry several pins, and all are added. OkHttp accepts a connection to a listed
 * host if any one pin matches.
 */
fun createHttpClientEngine(): HttpClientEngine = OkHttp.create {
    config {
        certificatePinner(
            CertificatePinner.Builder().also {
                CertificatePins.instance.pinsByHost.forEach { (host, cert) ->
                    // The pins come from a raw Java map: host to a set of pin strings.
                    (cert as Iterable<*>).forEach { pin ->
                        it.add(host as String, pin as String)
                    }
                }
            }.build()
        )
    }
}
