/*
 * Sends UTF-8 text to Flutter over a BinaryMessenger on a fixed channel name. sendMessage does
 * nothing until messenger has been assigned.
 */
package norlavo

import android.view.View

import com.amplitude.android.norlavo.config.MaskLevel

import io.flutter.plugin.common.BinaryMessenger

import java.nio.ByteBuffer

internal class FlutterSessionBridge(
    private val scope: FlutterViewSession,
    private val mainDispatcher: Cg.M0_2,
) {
    var messenger: BinaryMessenger? = null
    var handler: EmbeddedViewEventFunction? = null

    fun attachToView(
        view: View,
        level: MaskLevel,
    ) {
    }

    fun sendMessage(message: String) {
        if (messenger != null) {
            val data = message.toByteArray(Charsets.UTF_8)
            // The buffer is sized by the encoded byte count, not the character count, so a
            // two-byte character such as é still fits.
            val buffer = ByteBuffer.allocateDirect(data.size)
            buffer.put(data)
            messenger?.send(
                "com.amplitude.norlavo",
                buffer,
            )
        }
    }
}
