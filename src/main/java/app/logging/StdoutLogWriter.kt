/*
 * Prints the formatted line, with severity and tag prefixes, to standard output, then prints the
 * throwable's stack trace when one is given.
 */
package app.logging

internal open class StdoutLogWriter(
  private val formatter: MessageFormatter,
) : LogWriter() {
  override fun write(severity: LogLevel, message: String, tag: String, e: Throwable?) {
    val msg = formatter.format(severity, TagIdentity.identity(tag), MessageIdentity.identity(message))
    println(msg)
    e?.printStackTrace()
  }
}
