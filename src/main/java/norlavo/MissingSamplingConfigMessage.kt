/*
 * Supplies, as a () -> String, fixed log text for a remote config that has no sampling settings.
 */
package norlavo

internal object MissingSamplingConfigMessage : () -> String {
    override fun invoke(): String {
        return "Missing sampling config in remote config"
    }
}
