/*
 * Hides the settings implementation behind the LoggerSettings type for callers.
 */
package app.logging

internal object LoggerSettingsFactory {
  fun createSettings(logWriters: List<LogWriter>): LoggerSettings = LoggerSettingsImpl(logWriters)
}
