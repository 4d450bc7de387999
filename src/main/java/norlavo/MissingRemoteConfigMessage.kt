/*
 * Builds, when invoked, a log message that remote config is missing, naming configManager's
 * current configSource.
 */
package norlavo

import com.amplitude.android.norlavo.config.ConfigManager

class MissingRemoteConfigMessage(private val configManager: ConfigManager) : Function0<String> {
    override fun invoke(): String = "Missing remote config, using ${configManager.configSource} config"
}
