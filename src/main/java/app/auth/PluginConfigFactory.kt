/*
 * Supplies a fresh SessionHolder each time the plugin configuration is created.
 */
package app.auth

internal object PluginConfigFactory : () -> SessionHolder {
    override fun invoke() = SessionHolder()
}
