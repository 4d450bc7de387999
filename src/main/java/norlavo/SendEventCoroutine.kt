/*
 * Suspend function object that stores the given event type in the sender's event store.
 */
package norlavo

import kotlinx.coroutines.CoroutineScope

class SendEventCoroutine(
    private val controller: NorlaVoSender,
    private val eventType: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.eventStore.store(eventType)
    }
}
