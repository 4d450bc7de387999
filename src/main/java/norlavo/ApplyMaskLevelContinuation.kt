/*
 * Pushes a new mask level to each view in the manager whose channel handler has a messenger. It
 * sends a "pushConfig" event carrying the level's name in lowercase, on that handler's scope and
 * main dispatcher.
 */
package norlavo

import com.amplitude.android.norlavo.config.MaskLevel
import kotlinx.coroutines.launch

fun applyMaskLevel(flutterViewManager: MaskedWebViewManager, maskLevel: MaskLevel) {
    flutterViewManager.views.values.forEach { view ->
        val messageChannelHandler = view.channelHandler
        // only handlers that have a messenger get the new mask level
        if (messageChannelHandler.messenger != null) {
            // The messenger is read again inside the coroutine with a safe call, so nothing is
            // sent if it has become null before the launched block runs.
            messageChannelHandler.scope.launch(messageChannelHandler.mainDispatcher) {
                messageChannelHandler.messenger?.sendEvent(
                    messageChannelHandler.messageChannel,
                    mapOf(
                        "type" to "pushConfig",
                        "maskLevel" to maskLevel.name.lowercase(),
                    )
                )
            }
        }
    }
}
