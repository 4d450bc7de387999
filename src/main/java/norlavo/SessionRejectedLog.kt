/*
 * Fixed lazy log message used when the server rejects a session as outside the sample.
 */
package norlavo

internal object SessionRejectedLog : () -> String {
    override fun invoke(): String = "Server rejected session as not in sample. Clearing data block."
}
