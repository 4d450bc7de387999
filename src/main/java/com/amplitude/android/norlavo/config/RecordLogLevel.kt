/*
 * Names log levels by a raw string and keeps three shared instances. The open class and public
 * constructor allow further levels to be created.
 */
package com.amplitude.android.norlavo.config

open class RecordLogLevel(
    val rawValue: String,
) {
    companion object {
        val Error = RecordLogLevel("error")
        val Warn = RecordLogLevel("warn")
        val Log = RecordLogLevel("log")
    }
}
