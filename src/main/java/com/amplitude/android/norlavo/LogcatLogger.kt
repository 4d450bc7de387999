/*
 * Sends Logger messages to Android Logcat under one fixed tag. Each level method writes its
 * message only if it passes the mutable logMode check, and the companion holds one shared
 * instance.
 */
package com.amplitude.android.norlavo

import android.util.Log
import logging.Logger

internal class LogcatLogger : Logger {
    companion object {
        val logger = LogcatLogger()
    }

    /**
     * Threshold, INFO by default. A method writes only when logMode is ordered at or below that
     * method's own level.
     */
    override var logMode: Logger.LogLevel = Logger.LogLevel.INFO
    private val tag: String = "Amplitude SR"

    override fun debug(message: String) {
        if (logMode <= Logger.LogLevel.DEBUG) {
            Log.d(tag, message)
        }
    }

    override fun error(message: String) {
        if (logMode <= Logger.LogLevel.ERROR) {
            Log.e(tag, message)
        }
    }

    override fun info(message: String) {
        if (logMode <= Logger.LogLevel.INFO) {
            Log.i(tag, message)
        }
    }

    override fun warn(message: String) {
        if (logMode <= Logger.LogLevel.WARN) {
            Log.w(tag, message)
        }
    }
}
