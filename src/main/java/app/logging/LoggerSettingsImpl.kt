/*
 * Mutable logger settings. Both fields are volatile, so a change made on one thread is seen by
 * others.
 */
package app.logging

internal class LoggerSettingsImpl(
  logWriters: List<LogWriter>,
) : LoggerSettings {
  @Volatile
  override var severity: LogLevel = app.logging.DefaultSeverity.severity()

  @Volatile
  override var logWriters: List<LogWriter> = logWriters
}
