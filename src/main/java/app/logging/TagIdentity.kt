/*
 * Returns the tag unchanged; StdoutLogWriter passes each tag through it before formatting.
 */
package app.logging

internal object TagIdentity {
  fun identity(tag: String): String = tag
}
