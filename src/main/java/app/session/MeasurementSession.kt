/*
 * Loads, once per session, a per-dataset measurement summary for one trial and publishes it
 * through a StateFlow. Construction starts a coroutine on the injected dispatcher. It reads the
 * trial, its datasets and the plot count from the stores, then builds an ObservationGroup for each
 * dataset with two counter queries attached. Finally it replaces the initial loading state with
 * success or error. Callers only observe stateFlow; nothing else drives the session.
 */
package app.session

import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.chart.DataState
import app.chart.MeasurementList
import app.chart.ObservationGroup
import app.chart.TrialDetailDataModel
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.SetDao
import app.models.DatasetModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface

class MeasurementSession(
    private val trialStore: ExperimentDao,
    private val plotStore: AnalyticsDao,
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val trialPermissionHandler: TrialDetailProviderInterface,
    private val totalMeasurementsCounter: BooleanApiRequests,
    private val takenMeasurementsCounter: ApiRequests,
    private val index: Int,
    dispatcher: CoroutineDispatcher
) {
    /**
     * A fresh Job keeps this scope independent of any caller's scope.
     */
    private val scope = CoroutineScope(dispatcher + Job())
    /**
     * Starts as loading and is replaced at most once by the init coroutine.
     */
    private val state = MutableStateFlow<DataState<MeasurementList>>(DataState.DataStateLoading)
    val stateFlow = state.asStateFlow()

    init {
        scope.launch {
            try {
                // Every read below uses index as the trial id; the first failure skips the rest
                // and ends in the error state.
                val trialDetail: TrialDetailDataModel = trialStore.getExperimentState(index)
                @Suppress("UNCHECKED_CAST")
                val datasetIds: List<DatasetModel> = datasetStore.listSetItems(index) as List<DatasetModel>
                // True when the trial has a scheduled visit with observations. The same value is
                // shared by every group.
                val hasScheduledVisits = trialPermissionHandler.hasScheduledVisits(index.toString())
                // Counted once for the whole trial and reused for every dataset.
                val plotCount = plotStore.countAnalyticsById(index)
                val observationGroups = datasetIds.map { set ->
                    val observationUnitCount =
                        datasetDimensionMetaStore.countById(set.id)
                    val imageCount =
                        datasetDimensionMetaStore.getCountOrNull(set.id)
                    // A dataset with no items gets 0; any other dataset gets the trial's full plot
                    // count, e.g. 40.
                    val totalMeasurements = if (datasetStore.hasSetItem(set.id)) plotCount else 0
                    // Without a per-plot area, the area is derived from plant count and row/plant spacing
                    val totalSquareMeters = trialDetail.squareMetersPerPlot?.let {
                        it * totalMeasurements
                    } ?: run {
                        val plantsPerMeter = trialDetail.plants
                        val rowSpacing = trialDetail.spaceBetweenRows
                        val plantSpacing = trialDetail.spaceInsideRows
                        if (plantsPerMeter != null && rowSpacing != null && plantSpacing != null) {
                            plantsPerMeter * rowSpacing * plantSpacing * totalMeasurements
                        } else {
                            null
                        }
                    }
                    // Each group is paired with its two counter queries, the taken-measurements
                    // query first and the total second.
                    ObservationGroup(
                        id = set.id,
                        name = set.name,
                        hasScheduledVisits = hasScheduledVisits,
                        shouldForceSiteSelection = set.shouldForceSiteSelection,
                        shouldSkipDimensionSelection = set.shouldSkipDimensionSelection,
                        plotsCount = totalMeasurements,
                        totalPlantedArea = totalSquareMeters,
                        dimensionMetasCount = observationUnitCount,
                        siteOrder = imageCount
                    ) to Pair(
                        takenMeasurementsCounter.buildPairQuery(index, set.id),
                        totalMeasurementsCounter.buildPairQuery(index, set.id)
                    )
                }
                state.value = DataState.DataStateSuccess(
                    MeasurementList(
                        observationDataSets = observationGroups
                    )
                )
            } catch (e: Exception) {
                // Any Exception thrown by the stores or counters lands here and replaces the
                // loading state.
                state.value = DataState.DataStateError(e)
            }
        }
    }
}
