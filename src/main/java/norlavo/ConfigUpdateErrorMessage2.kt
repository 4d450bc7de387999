/*
 * Lazily formats a log message for a failed remote config update.
 */
package norlavo

internal class ConfigUpdateErrorMessage2(
    val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Error updating config from remote: $exception"
    }
}
