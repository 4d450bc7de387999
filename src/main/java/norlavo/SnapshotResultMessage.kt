/*
 * Lazily formats a snapshot log line with the failure message and the timestamp; on success the
 * message part prints as null.
 */
package norlavo

internal class SnapshotResultMessage(
    val result: Result<*>,
    val timestampMs: Long
) : () -> String {
    override fun invoke(): String {
        return "snapshot ${result.exceptionOrNull()?.message} @ $timestampMs ms"
    }
}
