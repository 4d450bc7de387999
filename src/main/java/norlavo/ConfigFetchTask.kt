/*
 * Builds a "config" message for the given mask level and sends it through the Flutter session
 * bridge when run() is awaited.
 */
package norlavo

import com.amplitude.android.norlavo.config.MaskLevel

internal class ConfigFetchTask(private val level: MaskLevel, private val consumer: FlutterSessionBridge) {
    suspend fun run() {
        val message = buildConfigMessage("config", level)
        consumer.sendMessage(message)
    }
}
