/*
 * Holds server base URLs, reached as ServerEndPoint.Companion.STAGING and so on; CUSTOM returns
 * its argument unchanged.
 */
package com.belvania.fieldtrials.mvvm.network

class ServerEndPoint {
    object Companion {
        const val STAGING = "https://staging.server.example"
        const val DEVELOPMENT = "https://develop.server.example"
        const val PRODUCTION = "https://app.server.example"

        fun CUSTOM(address: String): String {
            return address
        }
    }
}
