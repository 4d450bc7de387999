/*
 * Lazily supplies the message for a session that is skipped because its id is invalid.
 */
package norlavo

internal object InvalidSessionIdMessage : () -> String {
    override fun invoke(): String {
        return "Session is not being recorded due to invalid sessionId. sessionId must be a positive integer, usually Date().time."
    }
}
