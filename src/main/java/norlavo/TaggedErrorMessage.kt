/*
 * Returns the error's message prefixed with the session's name in brackets.
 */
package norlavo

class TaggedErrorMessage(
    private val source: RecordingSessionBase,
    private val error: Throwable,
) : Function0<String> {
    override fun invoke(): String {
        return "[${source.name}] ${error.message}"
    }
}
