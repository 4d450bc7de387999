/*
 * Queries the current dataset's plots with the given filters and, when the selected plot is among
 * them, builds one draft measurement item per dimension meta mapping, registering each fact
 * through addFact. It then counts where the drafts belong in the existing list by comparing row
 * positions and site values. Finally it passes the drafts, that index and the queried plots to
 * ApplyChangesLambda on the main dispatcher, so the state writes happen after all the computing.
 */
package app.measurement.items

import app.models.EntryDimensionModel
import app.models.FactModel
import app.models.SyncState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

@Suppress("AnonymousObjectCanBeRemoved")
internal class BuildItemsLambda(
    private val dimensionId: String?,
    private val state: PlotEditorState,
    private val filters: Map<Any, Any>?,
    private val filterText: String,
    private val visibility: Map<Any, Any>,
    private val selectedPlotId: String?,
    private val onComplete: () -> Unit
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null dimensionId leaves selected null, and ApplyChangesLambda then leaves the dataset
        // dimension metadata untouched.
        val selected = dimensionId?.let { state.dimensionStore.dimensionById(it) }
        val items = state.plotStore.queryPlots(
            datasetId = state.dataStateHolder.value.datasetWithDetails.datasetSource.id,
            filters = filters,
            filterText = filterText,
            visibility = visibility
        )
        // The map is keyed by plot id, so ApplyChangesLambda can refresh existing items' positions
        // from this query's results.
        val itemPlots = items.associateBy { it.id }
        val selectedPlot = items.firstOrNull { it.id == selectedPlotId }
        // If the selected plot is not in the query results, no drafts are built and the counter
        // below stays 0.
        val overrides = if (selectedPlot != null) {
            state.dataStateHolder.value.dimensionMetaMappings.map { mappings ->
                val fluxSeriesId = if (!state.dataStateHolder.value.options.deterministicIds && state.dataStateHolder.value.datasetWithDetails.datasetSource.usesRandomIds) {
                    state.uuidProvider.randomId()
                } else {
                    buildList {
                        add(state.dataStateHolder.value.datasetWithDetails.datasetSource.number.toString())
                        addAll(selectedPlot.dimensions.map { it.valueItemId })
                        addAll(mappings.values.map { it.valueItemId })
                        selectedPlot.referenceDimensionId?.let { id -> add("ref:$id") }
                    }.let { payload ->
                        state.uuidProvider.nameBasedId(payload)
                    }
                }
                // Each mapping yields one draft fact. Its entry dimensions are the selected plot's
                // dimensions followed by one per mapping entry, its referenceId is always random,
                // and groupId carries the filter text.
                val baseFact = FactModel(id = fluxSeriesId,
                    createdAt = Clock.System.now(),
                    updatedAt = Clock.System.now(),
                    seriesOrder = null,
                    measurementType = null,
                    categoryType = null,
                    frequencyTag = null,
                    methodType = null,
                    unitCode = null,
                    dataTypes = null,
                    syncState = SyncState.DRAFT,
                    isEndtests = false,
                    isProgressive = false,
                    standardProvider = false,
                    referenceId = state.uuidProvider.randomId(),
                    entryDimensions = selectedPlot.dimensions + mappings.map {
                        EntryDimensionModel(
                            dimensionOrder = it.key.internalOrder,
                            dimensionId = it.value.dimensionId,
                            valueItemId = it.value.valueItemId
                        )
                    },
                    mapZoomMask = emptyList(),
                    groupId = filterText,
                    numericValues = null,
                    sourceFactId = null,
                    datasetId = state.dataStateHolder.value.datasetWithDetails.datasetSource.number)
                // The item keeps baseFact as its fact, while extras holds what addFact returned.
                val insertedFacts = state.addFact(baseFact)
                MeasurementItem(
                    fact = baseFact,
                    plot = selectedPlot,
                    extras = listOf(insertedFacts),
                    highlighted = false,
                    isDraft = true
                )
            }
        } else {
            emptyList()
        }
        // Counts every item before the first one in the selected plot's row with the same site value, plus every such matching item.
        var conflicts = Ref.IntRef()
        selectedPlot?.let { plot ->
            val measurementOrder = state.dataStateHolder.value.masterDatasetWithDetails?.datasetDimensionMetaToDimensionMetas?.firstOrNull { it.second.isSite }?.first?.internalOrder
            // A missing site value becomes an empty string, so two plots that both lack one count
            // as having the same key.
            val incomingKey = plot.dimensions.firstOrNull { it.dimensionOrder == measurementOrder }?.valueItemId ?: ""
            var matched = false
            // Take the selected plot in row 2 with key y, and items A (row 1), B (row 2, y), C
            // (row 2, z) and D (row 2, y). A counts because it comes before the first match, B
            // matches, C is skipped, and D matches, giving 3. With no match at all, the count
            // equals the list size.
            state.itemsHolder.value.forEach { existing ->
                val existingKey = existing.plot?.dimensions?.firstOrNull { it.dimensionOrder == measurementOrder }?.valueItemId ?: ""
                // Items without a row position never count as being in the same row.
                val sameRow = existing.plot?.rowPosition != null && existing.plot?.rowPosition == plot.rowPosition && incomingKey == existingKey
                if (sameRow) {
                    matched = true
                }
                if (!matched || sameRow) {
                    conflicts.element++
                }
            }
        }
        val task = ApplyChangesLambda(selectedPlot, state, selected, onComplete, conflicts, overrides, itemPlots)
        // withContext suspends until the task finishes, so onComplete has run on the main thread
        // by the time this returns.
        withContext(Dispatchers.Main, task)
    }
}
