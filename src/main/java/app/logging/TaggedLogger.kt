/*
 * Loggers that carry a tag. The companion is itself a ready logger that writes only to one default
 * Android writer and takes its tag from DefaultTag.
 */
package app.logging

internal abstract class TaggedLogger(
  config: LoggerConfig,
  private val tagField: String,
) : Logger(config) {
  abstract val tag: String

  companion object : TaggedLogger(
    config = LoggerSettingsFactory.createSettings(
      logWriters = listOf(
        AndroidLogWriterFactory.createDefaultAndroidLogWriter(),
      ),
    ),
    tagField = "",
  ) {
    override val tag: String
      get() = DefaultTag.tag()
  }
}
