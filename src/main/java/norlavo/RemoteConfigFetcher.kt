/*
 * Fetches remote config for this app and device through the ConfigManager's server and storage. On
 * success it marks the source as remote and applies the config with the given callback. Any
 * exception is logged rather than thrown.
 */
package norlavo

import android.content.Context
import com.amplitude.android.norlavo.config.ConfigManager

internal class RemoteConfigFetcher(
    private val configManager: ConfigManager,
    private val context: Context,
    private val deviceId: String,
    private val callback: (ConfigManager, NorlaVoOptions) -> Unit,
) {
    suspend fun fetchConfig() {
        try {
            val config =
                configManager.remoteConfigServer.fetch(
                    configManager.apiKey,
                    context.packageName,
                    deviceId,
                    configManager.storage,
                )

            if (config == null) {
                configManager.norlaVoLogger.warnLazy(MissingRemoteConfigMessage(configManager))
                // This return also skips the final logConfig call, which runs only after a
                // non-null fetch or an exception.
                return
            }

            configManager.norlaVoLogger.infoLazy(ConfigLoadedMessage)
            configManager.configSource = "remote"
            configManager.updateConfigWithRemoteConfig(config, callback)
        } catch (e: Exception) {
            configManager.norlaVoLogger.logErrorWithThrowable(e, RemoteConfigFetchErrorMessage(e))
        }

        configManager.logConfig()
    }
}
