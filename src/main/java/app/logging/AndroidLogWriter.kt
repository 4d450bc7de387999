/*
 * Writes log lines to Logcat. Verbose, Debug and Info go to android.util.Log, while Warn, Error
 * and Assert go through Sentry's Logcat adapter. If the Android call throws an Exception, the line
 * goes instead to a stdout writer that uses the same formatter.
 */
package app.logging

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter

internal class AndroidLogWriter(
  private val formatter: MessageFormatter = DefaultMessageFormatter,
) : LogWriter() {
  private val consoleWriter = StdoutLogWriter(formatter)

  override fun write(severity: LogLevel, message: String, tag: String, e: Throwable?) {
    // Severity and tag are passed as null because Logcat records both itself, so with the default
    // formatter the message comes back unchanged.
    val msg = formatter.format(severity = null, tag = null, MessageIdentity.identity(message))

    try {
      if (e == null) {
        when (severity) {
          LogLevel.Verbose -> Log.v(tag, msg)
          LogLevel.Debug -> Log.d(tag, msg)
          LogLevel.Info -> Log.i(tag, msg)
          LogLevel.Warn -> SentryLogcatAdapter.w(tag, msg)
          LogLevel.Error -> SentryLogcatAdapter.e(tag, msg)
          LogLevel.Assert -> SentryLogcatAdapter.wtf(tag, msg)
        }
      } else {
        when (severity) {
          LogLevel.Verbose -> Log.v(tag, msg, e)
          LogLevel.Debug -> Log.d(tag, msg, e)
          LogLevel.Info -> Log.i(tag, msg, e)
          LogLevel.Warn -> SentryLogcatAdapter.w(tag, msg, e)
          LogLevel.Error -> SentryLogcatAdapter.e(tag, msg, e)
          LogLevel.Assert -> SentryLogcatAdapter.wtf(tag, msg, e)
        }
      }
    } catch (e2: Exception) {
      // The fallback gets the raw message and tag, so the stdout formatter adds the severity and
      // tag prefix that Logcat would have recorded.
      consoleWriter.write(severity, message, tag, e)
    }
  }
}
