/*
 * Base for log sinks, which accepts every tag and severity unless a subclass overrides isLoggable.
 */
package app.logging

internal abstract class LogWriter {
  open fun isLoggable(tag: String, severity: LogLevel): Boolean = true

  abstract fun write(severity: LogLevel, message: String, tag: String, e: Throwable?)
}
