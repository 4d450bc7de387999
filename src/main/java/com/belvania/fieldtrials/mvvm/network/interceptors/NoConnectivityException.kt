/*
 * A Throwable signalling no network connection, with a fixed message.
 */
package com.belvania.fieldtrials.mvvm.network.interceptors

class NoConnectivityException : Throwable() {
    override val message: String?
        get() = "No internet connection"
}
