/*
 * Builds one line of text from optional severity and tag prefixes and the message, with each
 * prefix followed by a space. For example, format(null, "net", "ok") gives "(net) ok"; an empty
 * tag is dropped like a null one, and with both null the message is returned untouched.
 */
package app.logging

internal interface MessageFormatter {
  fun format(severity: LogLevel?, tag: String?, message: String): String {
    if (severity == null && tag == null) return message

    return buildString {
      if (severity != null) append("${formatSeverity(severity)} ")
      if (!tag.isNullOrEmpty()) append("${formatTag(tag)} ")
      append(message)
    }
  }

  fun formatSeverity(severity: LogLevel): String = "$severity:"
  fun formatTag(tag: String): String = "($tag)"
}
