/*
 * Supplies a fixed log text reporting absent privacy settings in the remote config.
 */
package norlavo

internal object MissingPrivacyConfigMessage : () -> String {
    override fun invoke() = "Missing privacy config in remote config"
}
