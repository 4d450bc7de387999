/*
 * Declares how user identity is handed to a crash reporter.
 */
package com.belvania.fieldtrials.crashReporter

interface CrashReporterInterface {
    fun setUserData(id: String?, name: String?)
}
