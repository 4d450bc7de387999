/*
 * Replaces the whole item list in the state holder with the given items, then calls onComplete,
 * with no merging or reordering.
 */
package app.measurement.items

import kotlinx.coroutines.CoroutineScope

@Suppress("AnonymousObjectCanBeRemoved")
internal class SetListLambda(
    private val state: PlotEditorState,
    private val items: List<MeasurementItem>,
    private val onComplete: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.itemsHolder.value = items
        onComplete()
    }
}
