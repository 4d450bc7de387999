/*
 * Builds file-write error text on demand from the throwable's message, which may be null.
 */
package norlavo

internal class FileWriteErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke() = "Error writing data to file: ${error.message}"
}
