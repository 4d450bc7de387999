package norlavo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Sends a flush request after a delay, unless one is already scheduled. */
internal class FlushCoroutine(
    private val owner: NorlaVoSender,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!scope.isActive) return
        if (!owner.active || owner.flushScheduled) {
            return
        }
        // Set before the delay so any call made during the wait returns early instead of
        // scheduling a second flush.
        owner.flushScheduled = true
        delay(10_000L)
        owner.eventChannel.trySend(FlushRequest(LogEntry.FLUSH, null))
        owner.flushScheduled = false
    }
}
