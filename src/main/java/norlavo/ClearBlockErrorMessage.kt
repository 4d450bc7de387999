/*
 * When invoked, returns a message containing the string form of the block-clearing error.
 */
package norlavo

class ClearBlockErrorMessage(private val error: Throwable) : Function0<String> {
    override fun invoke(): String {
        return "Error clearing block: $error"
    }
}
