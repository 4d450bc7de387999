/*
 * Applies computed edits to the plot editor state in a fixed order. It may first splice new draft
 * items into the item list, then refreshes each item's plot placement from a freshly queried plot
 * map. When a dimension is given, it rewrites the dimension metadata on the datasets, and finally
 * it calls onComplete. BuildItemsLambda builds it and runs it on the main dispatcher, so all of
 * these state writes happen there.
 */
package app.measurement.items

import app.models.DimensionModel
import app.models.PlotModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

@Suppress("AnonymousObjectCanBeRemoved")
internal class ApplyChangesLambda(
    private val plot: PlotModel?,
    private val state: PlotEditorState,
    private val dimension: DimensionModel?,
    private val onComplete: () -> Unit,
    private val counter: Ref.IntRef,
    private val items: List<MeasurementItem>,
    private val itemsByPlotId: Map<out String?, PlotModel>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (plot != null) {
            // Items are inserted only when a plot was selected, at index counter.element. With
            // counter 3 and two items, they land at positions 3 and 4, and the items already there
            // move after them.
            state.itemsHolder.value = state.itemsHolder.value.toMutableList().also { current ->
                current.addAll(counter.element, items)
            }
        }
        state.itemsHolder.value = state.itemsHolder.value.map { item ->
            val mapped = itemsByPlotId[item.plot?.id]
            // Only the number and row and column positions come from the queried plot, so the
            // item's other plot fields survive. An item with no plot gets the mapped plot whole if
            // the map has an entry under a null key.
            val plot = if (mapped != null) {
                item.plot?.copy(number = mapped.number, rowPosition = mapped.rowPosition, columnPosition = mapped.columnPosition) ?: mapped
            } else {
                item.plot
            }
            item.copy(plot = plot)
        }
        dimension?.let { dim ->
            val dwd = state.dataStateHolder.value.masterDatasetWithDetails
            if (dwd != null) {
                state.dataStateHolder.value = state.dataStateHolder.value.copy(masterDatasetWithDetails = dwd.copy(
                    datasetDimensionMetaToDimensionMetas = state.applyDimensionBlocks(
                        dim,
                        dwd.datasetDimensionMetaToDimensionMetas
                    )))
            }
            // The master dataset is rewritten only when present, but the working dataset always
            // is.
            state.dataStateHolder.value = state.dataStateHolder.value.copy(datasetWithDetails = state.dataStateHolder.value.datasetWithDetails.copy(
                    datasetDimensionMetaToDimensionMetas = state.applyDimensionBlocks(
                        dim,
                        state.dataStateHolder.value.datasetWithDetails.datasetDimensionMetaToDimensionMetas
                    )))
        }
        onComplete()
    }
}
