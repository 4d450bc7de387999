/*
 * Forwards each Ktor client log message to Kermit at info level.
 */
package com.elberix.evrivel.quicktrialscore.di

import io.ktor.client.plugins.logging.Logger

internal class KermitKtorLogger : Logger {
    override fun log(message: String) {
        co.touchlab.kermit.Logger.i { message }
    }
}
