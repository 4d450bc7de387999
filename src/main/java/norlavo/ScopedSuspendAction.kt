/*
 * Runs block with scope as its receiver, suspending until it returns.
 */
package norlavo

import kotlinx.coroutines.CoroutineScope

suspend fun scopedSuspendAction(
    scope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit,
) {
    scope.block()
}
