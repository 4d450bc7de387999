/*
 * Wraps a plain callback as a suspending scope block that calls it and ignores the scope.
 */
package app.measurement.items

import kotlinx.coroutines.CoroutineScope

@Suppress("AnonymousObjectCanBeRemoved")
internal class RunActionLambda(
    private val label: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        label()
    }
}
