/*
 * Lazily builds the diagnostics-snapshot error message from the throwable's string form.
 */
package norlavo

@SuppressWarnings("NoStringTemplate")
internal class DiagnosticsErrorMessage(private val error: Throwable) : () -> String {
    override fun invoke(): String {
        return "Error creating diagnostics snapshot: $error"
    }
}
