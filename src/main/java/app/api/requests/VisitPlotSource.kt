/*
 * Loads the measurements for the chosen trials once, at construction, into one state flow, and
 * derives counts for each query from it. refresh reads the trial-to-dataset map, fetches partition
 * counts, asks factStore for each selected dataset's measurements and merges them by key. Each
 * build*Query maps that shared state through a small counting class: Loading and Error pass
 * straight through, and only Success is summed. The derived flows start eagerly in the source's
 * own scope and report Loading until refresh publishes.
 */
package app.api.requests

import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.chart.DataState
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.measurement.MeasurementKey
import app.measurement.MeasurementValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class VisitPlotSource(
    private val factStore: StorageDao,
    private val brameTorStore: GroupDao,
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val logger: Logger,
    private val trialIds: List<Int>,
    dispatcher: CoroutineDispatcher,
) : ApiRequests {
    /**
     * Scope for the initial refresh and for every eagerly shared query flow; nothing in this class
     * cancels it.
     */
    private val scope = CoroutineScope(dispatcher + Job())
    /**
     * Starts as Loading, so queries built before refresh finishes report Loading; only the init
     * block calls refresh, so this is written once.
     */
    private val state = MutableStateFlow<DataState<Map<MeasurementKey, List<MeasurementValue>>>>(DataState.DataStateLoading)

    init {
        // trackBlock wraps the refresh in the init analytics event; refresh is not suspending, so
        // the store calls run on the dispatcher's thread.
        scope.launch { logger.trackBlock(AnalyticEvent.takenMeasurementsInit()) { refresh() } }
    }

    private fun refresh() {
        val nextValue = try {
            @Suppress("UNCHECKED_CAST")
            val allDatasets = datasetStore.querySetMap() as Map<Int, List<Int>>
            // Partition counts are fetched for the datasets of all trials, not just the selected
            // ones, and the whole map goes to every mapStorage call.
            val allDatasetPartitions = datasetDimensionMetaStore.queryCountsMapByIds(allDatasets.values.flatten())
            // Ids in trialIds with no entry are simply absent; an empty trialIds gives Success
            // with an empty map.
            val selectedTrialsMap = allDatasets.filterKeys { it in trialIds }
            // merge the per-dataset maps, concatenating the values of equal keys
            val measurements = selectedTrialsMap.values.flatten()
                .map { datasetId ->
                    @Suppress("UNCHECKED_CAST")
                    factStore.mapStorage(
                        allDatasetPartitions,
                        brameTorStore.countGroups(datasetId),
                        datasetId,
                    ) as Map<MeasurementKey, List<MeasurementValue>>
                }
                .flatMap { it.entries }
                .groupBy({ it.key }, { it.value })
                .mapValues { it.value.flatten() }
            // Example: if dataset 3 yields key K to [a] and dataset 5 yields K to [b, c],
            // measurements holds K to [a, b, c].
            DataState.DataStateSuccess(measurements)
        } catch (e: Exception) {
            // Any exception from the stores or the casts is logged and published as Error, which
            // every derived query passes on.
            logger.logError(e)
            DataState.DataStateError(e)
        }
        // Assigned only after the try finishes, so observers see either the whole merged map or
        // the error, never a partial result.
        state.value = nextValue
    }

    /**
     * mapLatest drops a count still in progress when a newer state arrives; Eagerly starts
     * collecting at once, so each call adds a collector that lives as long as the scope.
     */
    override fun buildListQuery(trialId: Int, scheduledVisitIds: List<Int>, siteIds: List<String>): StateFlow<DataState<Int>> =
        state.mapLatest { CountByTrialAndSite(trialId, siteIds, scheduledVisitIds).invoke(it) }
            .stateIn(scope, SharingStarted.Eagerly, DataState.DataStateLoading)

    /**
     * Filters keys by trial only, then matches each value's visitId, not the key's
     * scheduledVisitId.
     */
    override fun buildPairQuery(trialId: Int, visitId: Int): StateFlow<DataState<Int>> =
        state.mapLatest { CountByVisit(trialId, visitId).invoke(it) }
            .stateIn(scope, SharingStarted.Eagerly, DataState.DataStateLoading)

    /**
     * A null scheduledVisitId matches every visit, and a null siteCode counts every value.
     */
    override fun buildTextQuery(trialId: Int, scheduledVisitId: Int?, siteIds: List<String>, siteCode: String?): StateFlow<DataState<Int>> =
        state.mapLatest { CountByVisitSite(trialId, scheduledVisitId, siteIds, siteCode).invoke(it) }
            .stateIn(scope, SharingStarted.Eagerly, DataState.DataStateLoading)

    private class CountByVisitSite(
        private val trialId: Int,
        private val scheduledVisitId: Int?,
        private val siteIds: List<String>,
        private val siteCode: String?,
    ) {
        suspend operator fun invoke(state: DataState<Map<MeasurementKey, List<MeasurementValue>>>): DataState<Int> {
            return when (state) {
                is DataState.DataStateError -> DataState.DataStateError(state.exception)
                is DataState.DataStateLoading -> DataState.DataStateLoading
                is DataState.DataStateSuccess -> {
                    // Keeps keys matching the trial, the visit when one is given, and one of
                    // siteIds; an empty siteIds matches nothing and the sum is 0.
                    val visitSiteMap = state.data.mapNotNull { (k, v) ->
                        k.takeIf { (k.trialId == trialId) && (scheduledVisitId == null || k.scheduledVisitId == scheduledVisitId) && (k.siteId in siteIds) }?.let { it to v }
                    }.toMap()
                    // Example: values with counts 2 and 5 at site codes X and Y give 7 when
                    // siteCode is null and 2 when siteCode is X.
                    val results = visitSiteMap.values.flatten().sumOf { value ->
                        when {
                            siteCode == null -> value.count
                            value.siteCode == siteCode -> value.count
                            else -> 0
                        }
                    }
                    DataState.DataStateSuccess(results)
                }
            }
        }
    }

    private class CountByTrialAndSite(
        private val trialId: Int,
        private val siteIds: List<String>,
        private val scheduledVisitIds: List<Int>,
    ) {
        suspend operator fun invoke(state: DataState<Map<MeasurementKey, List<MeasurementValue>>>): DataState<Int> {
            return when (state) {
                is DataState.DataStateError -> DataState.DataStateError(state.exception)
                is DataState.DataStateLoading -> DataState.DataStateLoading
                is DataState.DataStateSuccess -> {
                    // All three conditions must hold, so an empty siteIds or scheduledVisitIds
                    // gives 0 rather than matching everything.
                    val trialSiteMap = state.data.filterKeys {
                        (it.trialId == trialId) && (it.siteId in siteIds) && (it.scheduledVisitId in scheduledVisitIds)
                    }
                    // Keys whose values have counts [1, 2] and [4] give per-key totals 3 and 4, so
                    // the result is 7.
                    val result = trialSiteMap.mapValues { it.value.sumOf { value -> value.count } }
                        .values.sum()
                    DataState.DataStateSuccess(result)
                }
            }
        }
    }

    private class CountByVisit(
        private val trialId: Int,
        private val visitId: Int,
    ) {
        suspend operator fun invoke(state: DataState<Map<MeasurementKey, List<MeasurementValue>>>): DataState<Int> {
            return when (state) {
                is DataState.DataStateError -> DataState.DataStateError(state.exception)
                is DataState.DataStateLoading -> DataState.DataStateLoading
                is DataState.DataStateSuccess -> {
                    // Sites are not filtered here: any value in the trial whose visitId equals
                    // visitId counts, whatever its key's site or scheduled visit.
                    val result = state.data.filterKeys { it.trialId == trialId }.values.flatten().filter { it.visitId == visitId }.sumOf { it.count }
                    DataState.DataStateSuccess(result)
                }
            }
        }
    }
}
