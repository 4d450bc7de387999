/*
 * Builds a log line with the session's name in brackets followed by the error message, which
 * prints as null when the message is absent.
 */
package norlavo

internal class ErrorMessage(
    private val logTag: RecordingSessionBase,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String {
        return "[${logTag.name}] ${error.message}"
    }
}
