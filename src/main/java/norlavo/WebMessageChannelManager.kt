/*
 * Event store on the main dispatcher that owns a random per-instance channel id and a
 * WebMessageHandler built on demand. It warns at construction when WebMessagePort support is
 * missing.
 */
package norlavo

import android.content.Context
import androidx.webkit.WebViewFeature
import com.amplitude.android.norlavo.a_2
import kotlinx.coroutines.Dispatchers
import java.util.UUID

internal class WebMessageChannelManager(
    storeEvents: StoreEventsForwarder,
    scope: a_2,
    context: Context,
    val logger: DelegatingLogger,
) : BaseEventStore(
    storeEvents,
    scope,
    Dispatchers.Main,
) {
    val channelId = UUID.randomUUID().toString()

    /**
     * lazy defers building the handler until the first value access, then reuses that single
     * instance.
     */
    val lazyMessageHandler = lazy { WebMessageHandler(context = context, manager = this) }

    init {
        // This check only logs, and construction continues either way, so later code cannot assume
        // these features exist.
        if (!WebViewFeature.isFeatureSupported("CREATE_WEB_MESSAGE_CHANNEL") ||
            !WebViewFeature.isFeatureSupported("POST_WEB_MESSAGE")
        ) {
            logger.delegate?.warn("WebViewManager: WebMessagePort features are not supported on this device.")
        }
    }
}
