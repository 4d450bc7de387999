package norlavo

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [delegate] with the given scope.
 */
internal class ForwardingCoroutine(
    private val delegate: suspend (CoroutineScope) -> Unit,
) {
    /**
     * Adds nothing of its own; exceptions from the delegate reach the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        delegate(scope)
    }
}
