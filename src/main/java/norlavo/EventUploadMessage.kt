/*
 * Lazily formats a log message giving how many events are being uploaded.
 */
package norlavo

internal class EventUploadMessage(
    val events: ArrayList<*>
) : () -> String {
    override fun invoke(): String {
        return "Uploading ${events.size} rrweb events."
    }
}
