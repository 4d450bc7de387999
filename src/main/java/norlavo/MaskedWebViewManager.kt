/*
 * Event store running on the main dispatcher that carries a logger and a mask level. maskLevel is
 * volatile, so writes from other threads become visible without locking.
 */
package norlavo

import com.amplitude.android.norlavo.a_2
import com.amplitude.android.norlavo.config.MaskLevel
import kotlinx.coroutines.Dispatchers

internal class MaskedWebViewManager(
    storeEvents: StoreEventsFunction,
    scope: a_2,
    val logger: DelegatingLogger,
    @Volatile var maskLevel: MaskLevel?,
) : BaseEventStore(
    storeEvents,
    scope,
    Dispatchers.Main,
)
