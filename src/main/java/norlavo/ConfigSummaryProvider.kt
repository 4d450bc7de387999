/*
 * Builds a multi-line text summary of the config manager's current settings under the given title,
 * as a string supplier that can be passed where a lazy message is expected.
 */
package norlavo

import com.amplitude.android.norlavo.config.ConfigManager
import com.amplitude.android.norlavo.config.MaskLevel
import com.amplitude.android.norlavo.config.PrivacyConfig
import com.amplitude.android.norlavo.config.SamplingConfig

class ConfigSummaryProvider(
    private val configManager: ConfigManager,
    private val title: String,
): () -> String {
    override fun invoke(): String {
        // Every value is read at invocation time, so each call reflects the manager's state at
        // that moment, not at construction.
        val configSource = configManager.configSource
        val apiKey = configManager.apiKey
        val optOut = configManager.optOut
        val enableRemoteConfig = configManager.enableRemoteConfig
        // Sampling and privacy configs may be null; their fields then appear as "null" in the text
        // through string templating.
        val samplingConfig: SamplingConfig? = configManager.norlaVoConfig.samplingConfig
        val captureEnabled = samplingConfig?.captureEnabled
        val sampleRate = configManager.norlaVoConfig.samplingConfig?.sampleRate
        val privacyConfig: PrivacyConfig? = configManager.norlaVoConfig.privacyConfig
        val maskLevel: MaskLevel? = privacyConfig?.maskLevel

        // trimIndent removes the common leading indentation, so the rule lines and title start at
        // column zero while field lines keep two spaces.
        return """
            -------------------------------------------
            $title
              configSource: $configSource
              apiKey: $apiKey
              optOut: $optOut
              enableRemoteConfig: $enableRemoteConfig
              captureEnabled: $captureEnabled
              sampleRate: $sampleRate
              maskLevel: $maskLevel
            -------------------------------------------
            """.trimIndent()
    }
}
