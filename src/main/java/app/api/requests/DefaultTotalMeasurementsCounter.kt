/*
 * Loads one snapshot of per-trial counts from several stores on a background scope and derives
 * measurement totals from it for three query shapes. The init block runs refresh once, which
 * publishes either a Data snapshot or an error into dataState. Each build*Query maps dataState
 * with mapLatest, passing loading and error states through and, on success, summing
 * countMeasurements results. countMeasurements combines snapshot multipliers with a subtraction
 * from sumPlotCounts, which queries the stores on every call. getTotalCount caches one row count
 * for the instance's lifetime and is passed along as dimensionId.
 */
package app.api.requests

import app.chart.DataState
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CampaignDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ImpressionDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.TableDao
import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * trialIds scopes every store query made by refresh, and the dispatcher decides where refresh and
 * all mapped query flows run.
 */
class DefaultTotalMeasurementsCounter(
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val dimensionMetaStore: TableDao,
    private val scheduledVisitStore: ImpressionDao,
    private val scheduledVisitObservationStore: CampaignDao,
    private val plotStore: AnalyticsDao,
    private val logger: Logger,
    private val trialIds: List<Int>,
    dispatcher: CoroutineDispatcher,
) : BooleanApiRequests {
    /**
     * SupervisorJob keeps a failing child coroutine, such as one stateIn collector, from
     * cancelling the scope and the other queries.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Starts as Loading and is written only by refresh, once, to either Success or Error.
     */
    private val dataState: MutableStateFlow<DataState<Data>> = MutableStateFlow(DataState.DataStateLoading)
    /**
     * Null until the first getTotalCount call; after that the stored value is returned and
     * countRows is not queried again.
     */
    private var cachedCount: Int? = null

    /**
     * visitCounts is keyed by (dimensionInternalOrder, siteId); its null-site key holds the total
     * over all sites plus rows without a site, and siteDatasetIds decides which of those two kinds
     * of key an observation id is counted under.
     */
    private data class Data(
        val plotDatasetIds: Set<Int>,
        val siteDatasetIds: Set<Int>,
        val plotCounts: Map<DatasetSiteKey, Int>,
        val nonPlotCombinationsCount: Map<Int, Int>,
        val observationCounts: Map<DatasetDimensionKey, List<ObservationCount>>,
        val visitCounts: Map<Pair<Int?, String?>, Int>,
        val minVisitCounts: Map<Int?, Int>,
    )

    /**
     * Runs once per instance with no retry; queries built before it finishes emit Loading and
     * recompute when the snapshot arrives.
     */
    init {
        scope.launch {
            logger.trackBlock(AnalyticEvent.totalMeasurementsInit(trialIds)) {
                refresh()
            }
        }
    }

    /**
     * Each id in scheduledVisitIds is used as a dimensionInternalOrder within the dataset
     * scheduledVisitId; an empty list yields Success(0).
     */
    override fun buildListQuery(
        scheduledVisitId: Int,
        scheduledVisitIds: List<Int>,
        siteIds: List<String>
    ): StateFlow<DataState<Int>> = dataState.mapLatest { state ->
        when (state) {
            is DataState.DataStateError -> {
                DataState.DataStateError(state.exception)
            }
            DataState.DataStateLoading -> {
                DataState.DataStateLoading
            }
            is DataState.DataStateSuccess -> {
                // Sums one countTrials per id, so ids giving 3 and 4 produce Success(7).
                val totalCount = scheduledVisitIds.sumOf { scheduledVisitObservationId ->
                    countTrials(
                        datasetId = scheduledVisitId,
                        totalCount = getTotalCount(),
                        dimensionInternalOrder = scheduledVisitObservationId,
                        siteIds = siteIds,
                        includePointMeasurements = false,
                    )
                }
                DataState.DataStateSuccess(totalCount)
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, DataState.DataStateLoading)

    override fun buildPairQuery(
        datasetId: Int,
        dimensionId: Int
    ): StateFlow<DataState<Int>> = dataState.mapLatest { state ->
        when (state) {
            is DataState.DataStateError -> {
                DataState.DataStateError(state.exception)
            }
            DataState.DataStateLoading -> {
                DataState.DataStateLoading
            }
            is DataState.DataStateSuccess -> {
                // Only dimension orders that have observation counts for this dataset contribute,
                // so an unknown datasetId yields Success(0).
                val dimensionInternalOrders = state.data.observationCounts.keys
                    .filter { it.datasetId == datasetId }
                    .map { it.dimensionInternalOrder }
                    .toSet()
                // null also counts the datasets that are not site datasets
                val siteIds = (state.data.plotCounts.keys
                    .filter { it.datasetId == datasetId }
                    .map { it.siteId } + null)
                    .toSet()
                // With two orders and one site, this makes 2 × (1 site + null) = 4
                // countMeasurements calls, with dimensionId used as the measurementId filter.
                var totalCount = 0
                for (dimensionInternalOrder in dimensionInternalOrders) {
                    for (siteId in siteIds) {
                        totalCount += countMeasurements(
                            datasetId = datasetId,
                            dimensionId = getTotalCount(),
                            dimensionInternalOrder = dimensionInternalOrder,
                            measurementName = siteId,
                            measurementId = dimensionId,
                            includePointMeasurements = false,
                        )
                    }
                }
                DataState.DataStateSuccess(totalCount)
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, DataState.DataStateLoading)

    /**
     * flag becomes includePointMeasurements, so true fixes the visit multiplier at 1; a null
     * dimensionInternalOrder skips the plot subtraction.
     */
    override fun buildFlagQuery(
        datasetId: Int,
        dimensionInternalOrder: Int?,
        siteIds: List<String>,
        flag: Boolean
    ): StateFlow<DataState<Int>> = dataState.mapLatest { state ->
        when (state) {
            is DataState.DataStateError -> {
                DataState.DataStateError(state.exception)
            }
            DataState.DataStateLoading -> {
                DataState.DataStateLoading
            }
            is DataState.DataStateSuccess -> {
                val totalCount = countTrials(
                    datasetId = datasetId,
                    totalCount = getTotalCount(),
                    dimensionInternalOrder = dimensionInternalOrder,
                    siteIds = siteIds,
                    includePointMeasurements = flag,
                )
                DataState.DataStateSuccess(totalCount)
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, DataState.DataStateLoading)

    /**
     * Sums, over the observation counts of one (dataset, dimension order), each matching
     * observation's count scaled by plot, visit and combination multipliers, minus plot counts
     * already recorded.
     */
    private suspend fun countMeasurements(
        datasetId: Int,
        dimensionId: Int,
        dimensionInternalOrder: Int?,
        measurementName: String?,
        measurementId: Int?,
        includePointMeasurements: Boolean,
    ): Int {
        // Callers reach this only while the state is Success, so first returns at once with the
        // current snapshot.
        val data = dataState
            .first { it is DataState.DataStateSuccess }
            .let { it as DataState.DataStateSuccess<Data> }
            .data
        // A missing (dataset, site) entry gives 0, which leaves the plot multiplier at 1.
        val plotCount = data.plotCounts[DatasetSiteKey(datasetId, measurementName)] ?: 0
        val observationCounts = data.observationCounts[DatasetDimensionKey(datasetId, dimensionInternalOrder)]
            ?: emptyList()
        return observationCounts.fold(0) { acc, observationCount ->
            val (observationCountCount, observationCountObservationId) = observationCount
            // A null measurementName selects only observations outside siteDatasetIds and a site
            // selects only those inside it, so each observation falls under exactly one of the two
            // kinds of call.
            if ((measurementId == null || measurementId == observationCountObservationId) &&
                ((measurementName == null && observationCountObservationId !in data.siteDatasetIds) ||
                    (measurementName != null && observationCountObservationId in data.siteDatasetIds))
            ) {
                // Example: min 2 and 5 recorded visits give 5; with neither entry present, max(1,
                // 0) gives 1.
                val visitMultiplier = if (!includePointMeasurements) {
                    val minVisitCount = data.minVisitCounts[dimensionInternalOrder] ?: 1
                    val visitCount = data.visitCounts[dimensionInternalOrder to measurementName] ?: 0
                    maxOf(minVisitCount, visitCount)
                } else {
                    1
                }
                // Only plot observations with a positive plot count for this site are scaled by
                // it.
                val plotMultiplier = if (observationCountObservationId in data.plotDatasetIds && plotCount > 0) {
                    plotCount
                } else {
                    1
                }
                val combinationCount = data.nonPlotCombinationsCount[observationCountObservationId] ?: 1
                // The subtraction needs both a dimension order and a site, because sumPlotCounts
                // queries by both.
                val subtractedCount = if (dimensionInternalOrder != null && measurementName != null) {
                    sumPlotCounts(
                        datasetId = datasetId,
                        dimensionId = dimensionId,
                        plotId = observationCountObservationId,
                        dimensionInternalOrder = dimensionInternalOrder,
                        measurementName = measurementName,
                    )
                } else {
                    0
                }
                val adjustedSubtraction = if (observationCountObservationId in data.plotDatasetIds) {
                    subtractedCount
                } else {
                    subtractedCount / plotMultiplier
                }
                // Example: count 4, plot 3, visits 2, subtraction 5 and 2 combinations give (24 −
                // 5) × 2 = 38; a large subtraction can make a term negative.
                val result = (observationCountCount * plotMultiplier * visitMultiplier - adjustedSubtraction) * combinationCount
                acc + result
            } else {
                acc
            }
        }
    }

    /**
     * Adds one call per listed site and then one null-site call, so an empty siteIds still counts
     * non-site observations and a duplicated site is counted twice.
     */
    private suspend fun countTrials(
        datasetId: Int,
        totalCount: Int,
        dimensionInternalOrder: Int?,
        siteIds: List<String>,
        includePointMeasurements: Boolean,
    ): Int {
        var result = 0
        for (siteId in siteIds) {
            result += countMeasurements(
                datasetId = datasetId,
                dimensionId = totalCount,
                dimensionInternalOrder = dimensionInternalOrder,
                measurementName = siteId,
                measurementId = null,
                includePointMeasurements = includePointMeasurements,
            )
        }
        result += countMeasurements(
            datasetId = datasetId,
            dimensionId = totalCount,
            dimensionInternalOrder = dimensionInternalOrder,
            measurementName = null,
            measurementId = null,
            includePointMeasurements = includePointMeasurements,
        )
        return result
    }
    /**
     * Groups the store's rows by (groupId, subGroupId) and then by entryKey, and makes one
     * sumAnalytics call per group, using the group's first id, the site, the plot units and that
     * group's value lists.
     */
    private fun sumPlotCounts(
        datasetId: Int,
        dimensionId: Int,
        plotId: Int,
        dimensionInternalOrder: Int,
        measurementName: String,
    ): Int {
        val grouped = mutableMapOf<Pair<Int, Int?>, MutableMap<Int, MutableList<Int>>>()
        // The unchecked cast verifies only that a List comes back; element types are not checked
        // here because of generic erasure.
        @Suppress("UNCHECKED_CAST")
        val rows = scheduledVisitStore.listInRange(datasetId, dimensionInternalOrder, plotId) as List<PlotCountEntry>
        // Computed once per call and shared by every group below.
        val plotUnits = datasetDimensionMetaStore.sumCounts(plotId, dimensionId)
        for ((groupId, subGroupId, entryKey, entryValue) in rows) {
            grouped.getOrPut(groupId to subGroupId) { mutableMapOf() }
                .getOrPut(entryKey) { mutableListOf() }
                .add(entryValue)
        }
        // No rows means no groups and a result of 0.
        return grouped.entries.sumOf { (sourceDatasetIds, observationIds) ->
            plotStore.sumAnalytics(
                sourceDatasetIds.first,
                measurementName,
                plotUnits,
                observationIds,
            )
        }
    }

    private fun getTotalCount(): Int {
        return cachedCount ?: dimensionMetaStore.countRows().also { cachedCount = it }
    }

    /**
     * Every read is inside one try, so a failure in any store or cast logs the error and publishes
     * Error instead of a partial snapshot.
     */
    private fun refresh() {
        try {
            @Suppress("UNCHECKED_CAST")
            val plotDatasetIds = datasetStore.querySetByKeys(trialIds) as Set<Int>
            @Suppress("UNCHECKED_CAST")
            val siteDatasetIds = datasetStore.querySetByIds(trialIds) as Set<Int>
            val datasetIndex = datasetStore.querySetIndex()
            // The site order of each trial's master dataset, keyed by (dataset, trial): only the
            // trial part of each key is kept. When two keys share it, mapKeys keeps the later value.
            val countsByDataset = datasetDimensionMetaStore
                .queryCountsMapByKeys(datasetIndex.values.toList())
                .mapKeys { (it.key as Pair<*, *>).second }
            @Suppress("UNCHECKED_CAST")
            val nonPlotCombinationsCount = datasetDimensionMetaStore.queryCountsByIds(trialIds) as Map<Int, Int>
            // The store's visit counts per scheduled visit and site (listByNames answers the
            // scheduled visits themselves).
            @Suppress("UNCHECKED_CAST")
            val scheduledVisits = scheduledVisitStore.listByRefs(trialIds) as List<VisitCount>
            @Suppress("UNCHECKED_CAST")
            val plotCounts = plotStore.mapAnalyticsByKey(countsByDataset) as Map<DatasetSiteKey, Int>
            @Suppress("UNCHECKED_CAST")
            val observationCounts = scheduledVisitObservationStore.queryCountsByIds(trialIds) as Map<DatasetDimensionKey, List<ObservationCount>>
            val visitCounts = mutableMapOf<Pair<Int?, String?>, Int>()
            val minVisitCounts = mutableMapOf<Int?, Int>()
            // Example: rows (1, 2, "a", 3), (1, 2, "b", 4) and (1, 2, null, 1) give (1, "a") = 3,
            // (1, "b") = 4 and (1, null) = 8.
            for ((dimensionInternalOrder, minVisitCount, siteId, count) in scheduledVisits) {
                // When several rows share an order, the last row's minimum is kept.
                minVisitCounts[dimensionInternalOrder] = minVisitCount
                visitCounts[dimensionInternalOrder to siteId] = (visitCounts[dimensionInternalOrder to siteId] ?: 0) + count
                if (siteId != null) {
                    visitCounts[dimensionInternalOrder to null] = (visitCounts[dimensionInternalOrder to null] ?: 0) + count
                }
            }
            // Publishing this single value makes every mapped query flow recompute from the new
            // snapshot.
            dataState.value = DataState.DataStateSuccess(
                Data(
                    plotDatasetIds = plotDatasetIds,
                    siteDatasetIds = siteDatasetIds,
                    plotCounts = plotCounts,
                    nonPlotCombinationsCount = nonPlotCombinationsCount,
                    observationCounts = observationCounts,
                    visitCounts = visitCounts,
                    minVisitCounts = minVisitCounts,
                ),
            )
        } catch (e: Exception) {
            logger.logError(e)
            // Query flows then emit this error; countMeasurements is not reached because it runs
            // only under Success.
            dataState.value = DataState.DataStateError(e)
        }
    }
}
