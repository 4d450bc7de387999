package norlavo

import com.amplitude.android.norlavo.a_2
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class EventQueue(
    coroutineScope: a_2,
    val logger: Logger,
) {
    /**
     * Holds one item. While it is full, further sends are dropped instead of suspending the
     * sender.
     */
    val eventChannel = Channel<Any>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_LATEST,
    )

    init {
        // The worker drains eventChannel for the lifetime of the scope.
        coroutineScope.launch(Cg.g0_2.c(), block = EventQueueWorker(this, null))
    }
}
