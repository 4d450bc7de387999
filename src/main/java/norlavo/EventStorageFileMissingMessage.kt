/*
 * Lazily formats a log message naming an event storage file that is absent.
 */
package norlavo

internal class EventStorageFileMissingMessage(
    val filePath: String
) : () -> String {
    override fun invoke(): String {
        return "Event storage file not found: $filePath"
    }
}
