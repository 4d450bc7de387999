/*
 * Passes the user's name to Sentry as the current user, with the id field set to null.
 */
package com.belvania.fieldtrials.crashReporter

import io.sentry.Sentry
import io.sentry.protocol.User

class SentryCrashReporter : CrashReporterInterface {
    override fun setUserData(id: String?, name: String?) {
        val user: io.sentry.protocol.User = io.sentry.protocol.User()
        user.id = null
        user.name = name
        Sentry.setUser(user)
    }
}
