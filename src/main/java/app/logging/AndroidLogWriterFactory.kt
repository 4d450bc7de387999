/*
 * Builds Logcat-backed writers. The default variant only fills in DefaultMessageFormatter and
 * delegates to the explicit one.
 */
package app.logging

internal object AndroidLogWriterFactory {
  fun createAndroidLogWriter(
    messageStringFormatter: MessageFormatter,
  ): LogWriter = AndroidLogWriter(messageStringFormatter)

  fun createDefaultAndroidLogWriter(
    messageStringFormatter: MessageFormatter = DefaultMessageFormatter,
  ): LogWriter = createAndroidLogWriter(messageStringFormatter)
}
