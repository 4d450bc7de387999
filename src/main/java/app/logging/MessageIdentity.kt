/*
 * Returns the message unchanged; both writers pass each message through it before formatting.
 */
package app.logging

internal object MessageIdentity {
  fun identity(message: String): String = message
}
