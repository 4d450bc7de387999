/*
 * When invoked, returns a message containing the exception raised while updating config from
 * storage.
 */
package norlavo

class ConfigUpdateErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Error updating config from storage: $exception"
    }
}
