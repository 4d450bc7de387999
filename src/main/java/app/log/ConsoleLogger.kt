/*
 * Prints messages to standard output through one shared instance, dropping any whose level ranks
 * below the fixed INFO threshold.
 */
package app.log

import app.log.Logger.LogLevel

class ConsoleLogger : Logger {
    companion object {
        private val instance = ConsoleLogger()

        @JvmStatic
        fun getInstance(): ConsoleLogger = instance
    }

    override fun info(message: String) {
        log(LogLevel.INFO, message)
    }

    override fun debug(message: String) {
        log(LogLevel.DEBUG, message)
    }

    override fun error(message: String) {
        log(LogLevel.ERROR, message)
    }

    override fun warn(message: String) {
        log(LogLevel.WARN, message)
    }

    override val logMode = LogLevel.INFO

    private fun log(level: LogLevel, message: String) {
        // A message prints only when its level compares at or above logMode; the level itself is
        // not printed.
        if (logMode <= level) {
            println(message)
        }
    }
}
