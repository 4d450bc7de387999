/*
 * Lazily formats a snapshot-processing error through the throwable's toString, which includes its
 * class name and message.
 */
package norlavo

internal class SnapshotErrorLog(
    private val error: Throwable
) : () -> String {
    override fun invoke(): String = "Error processing snapshot: $error"
}
