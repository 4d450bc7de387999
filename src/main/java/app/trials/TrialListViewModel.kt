package app.trials

import store.FilterStore
import app.api.requests.PlotSourceFactory
import app.chart.DataState
import app.data2.SiteLookup
import app.sync.SelectiveSyncViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * ViewModel for TrialList
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TrialListViewModel(
        selectiveSyncEnabledStore: FilterStore<Boolean>,
        private val trialListRepository: SelectiveSyncViewModel,
        private val measurementCounterFactory: PlotSourceFactory,
        private val trialDetailsProvider: SiteLookup
) : ViewModel() {

    /**
     * Group of user interface data required to display trail list
     */
    data class UiState(
            /** Was the selective sync enabled */
            val isSelectiveSyncEnabled: Boolean = false,
            /** Were we in sync selection mode */
            val isInSyncSelectionMode: Boolean = false,
            /** Are we updating the data */
            val isLoading: Boolean = true,
            /** Visible trials */
            val trials: List<TrialItem> = emptyList()
    )

    /**
     * A single item to be displayed in the trial list
     */
    data class TrialItem(
            val id: Int,
            val title: String,
            val plantingDate: String,
            val takenMeasurements: StateFlow<DataState<Int>>?,
            val totalMeasurements: StateFlow<DataState<Int>>?,
            val crop: String,
            val objective: String,
            val description: String,
            val isSyncEnabled: Boolean,
            val isTrialSynced: Boolean,
            val isDisabled: Boolean,
            val clickAction: ClickAction,
            val isHighlighted: Boolean
    ) {

        /**
         * What happens when the item on the list is clicked
         */
        enum class ClickAction {
            /** Open the details of the trial */
            OPEN_DETAILS,
            /** Enable or disable synchronisation of the trial */
            SET_SYNC_ENABLED,
            /** Warn that the trial has to be synchronised */
            WARN_SYNC_REQUIRED,
            /** Warn that the trial was marked for deletion */
            WARN_MARKED_FOR_DELETION,
            /** This item does not respond to click */
            NONE
        }
    }

    /** The user interface state */
    val uiState = combine(selectiveSyncEnabledStore.observe(),
            trialListRepository.selectiveSyncExpanded
    ) { isSelectiveSyncEnabled, isSelectiveSyncInProgress ->
        // Group both flags into a pair
        Pair(isSelectiveSyncEnabled, isSelectiveSyncInProgress)
    }.transformLatest { (isSelectiveSyncEnabled, isSyncExpanded ) ->
        // Fill in the trial Items from the repository.
        // Also add measurement counters.

        val trialsFlow = trialListRepository.observeTrialItems().map { trialRecords ->

                    val trialIds = trialRecords.map { it.id }

                    // Both counter sources are rebuilt on every repository emission, covering only
                    // the ids in that emission.
                    val visitDataSource = measurementCounterFactory.newVisitPlotSource(trialIds)
                    val plotDataSource = measurementCounterFactory.newPlotViewSource(trialIds)
                    val locationDetails = trialDetailsProvider.siteDetails(listTrialIds = trialIds)
                            .mapValues { it.value.toList() }
                    // A trial with no scheduled visits has no key in this map.
                    val allVisits = trialDetailsProvider.scheduledVisits(trialIds).groupBy { it.trialId }

                    // Records keep the repository's order, one item per record, including
                    // duplicates.
                    val trialItems = trialRecords.map {
                        it.toListItem(takenMeasurementsCounter = visitDataSource,
                                totalMeasurementsCounter = plotDataSource,
                                trialIdsToScheduledVisits = allVisits,
                                trialIdsToSites = locationDetails
                        )
                    }
                    // The flags come from the outer pair and stay fixed for this inner flow; a
                    // flag change restarts it rather than updating it here.
                    Triple(trialItems, isSelectiveSyncEnabled, isSyncExpanded)
                }.map { (trialItems, selectiveSyncEnabled, syncExpanded) ->
                    UiState(
                            trials = trialItems,
                            isSelectiveSyncEnabled = selectiveSyncEnabled,
                            isInSyncSelectionMode = syncExpanded,
                            isLoading = false
                    )
                }.onStart {
                    // Every time either flag changes, a default state is emitted first, so the
                    // list briefly shows loading with no trials until the repository emits again.
                    emit(UiState())
                }

        // This suspends for as long as the trial flow runs; transformLatest cancels it and starts
        // over when the flag pair changes.
        emitAll(trialsFlow)
    }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = UiState()
    )

    /**
     * Pass the sync enabled flag of a trial to the repository
     */
    fun updateSyncEnabled(trialIndex: Int, syncEnabled: Boolean) {
        // This runs in viewModelScope, so the update is cancelled if the ViewModel is cleared
        // before it finishes.
        viewModelScope.launch {
            trialListRepository.toggleOnDisk(trialIndex, isOnDisk = syncEnabled)
        }
    }

    /** Switch the sync selection mode on or off in the repository */
    fun toggleSyncSelectionMode(isSyncSelectionMode: Boolean = false) {
        // Calling this with no argument takes the false branch.
        if(isSyncSelectionMode) {
            trialListRepository.expandSelectiveSync()
        } else {
            trialListRepository.collapseSelectiveSync()
        }
    }

    /**
     * Perform a data refresh operation
     */
    fun refresh() {
        trialListRepository.refresh()
    }
}
