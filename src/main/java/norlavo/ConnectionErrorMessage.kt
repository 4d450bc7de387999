/*
 * Formats a connection error on demand, embedding the throwable's toString() only when invoked.
 */
package norlavo

internal class ConnectionErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke() = "Connection Error: $error"
}
