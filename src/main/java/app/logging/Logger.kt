/*
 * Sends each message, in list order, to every configured writer whose isLoggable accepts it.
 */
package app.logging

internal abstract class Logger(open val config: LoggerConfig) {
  fun log(severity: LogLevel, tag: String, e: Throwable?, message: String) {
    config.logWriters.forEach {
      if (it.isLoggable(tag, severity))
        it.write(severity, message, tag, e)
    }
  }
}
