/*
 * Builds the visit list screen state by loading visits and two counter sources for the trial IDs
 * visible under a default filter, then merging the loading flag, the loaded visits, the stored
 * filter, a one-shot scroll position and a navigation target into one UiState flow. Each state
 * splits the loaded visits into an unscheduled section and a scheduled section, filtering, sorting
 * and converting each one. Item actions either update the repository or the filter store and then
 * reload, or set a navigation target that the UI clears afterwards. Both counters are mutable
 * fields that each load replaces and that list building reads.
 */
package app.visitlist

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.api.requests.PlotSourceFactory
import app.data2.ScheduledVisitDataProvider
import app.inappmessaging.storage.StoreDao
import app.models.VisitModel
import store.FilterStore
import app.plot.filter.TrialFilterModel
import app.repository.VisitRepository
import trials.TrialsProvider
import app.trial4.VisitListItem as TrialVisitItem
import app.trial4.VisitListItem.VisitAction
import app.visitlist.VisitListItems.createVisitListItem
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn

class VisitListViewModel(
        private val filtersStore: FilterStore<TrialFilterModel>,
        private val scheduledVisitDataProvider: ScheduledVisitDataProvider,
        private val trialsProvider: TrialsProvider,
        private val measurementCounterFactory: PlotSourceFactory,
        private val visitManager: VisitRepository,
        private val analytics: AnalyticsEventSink,
        private val visitDao: StoreDao,
        private val backgroundDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel()
{
    /**
     * Holds the screen state. Both lists are rebuilt on every upstream emission, and
     * scrollToPosition is non-null only once.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val unscheduledVisits: List<VisitListItem> = emptyList(),
        val scheduledVisits: List<VisitListItem> = emptyList(),
        val scrollToPosition: Int? = null,
        val navigateToSite: LatLng? = null
    ) {
        /**
         * Prints list sizes rather than their contents, so the logged text stays short however
         * many visits are loaded.
         */
        override fun toString() = "UIState(" +
                "isLoading=$isLoading, " +
                "unscheduledVisits=${unscheduledVisits.size}, " +
                "scheduledVisits=${scheduledVisits.size}, " +
                "scrollToPosition=$scrollToPosition, " +
                "navigateToSite=$navigateToSite" +
                ")"
    }


    /**
     * Private backing flows. Only this class writes them, and it exposes them through uiState.
     */
    private val loadingState = MutableStateFlow(false)
    private val unscheduledVisitsState = MutableStateFlow(emptyList<TrialVisitItem>())
    private val navigateTarget = MutableStateFlow<LatLng?>(null)

    /**
     * Start empty until loadVisitListData swaps them out. Both are read during list building, so
     * filtering and items depend on the most recent load.
     */
    private var mainCounter: ApiRequests = measurementCounterFactory.newVisitPlotSource(emptyList())
    private var secondaryCounter: BooleanApiRequests = measurementCounterFactory.newPlotViewSource(emptyList())

    private val filtersFlow = filtersStore.observe()
    /**
     * Builds only the scheduled section. It exists to drive scroll-position detection, separately
     * from the lists in uiState.
     */
    private val visitListFlow = combine(unscheduledVisitsState, filtersFlow) { unscheduledVisits, filtersState ->
        buildVisitItems(isUnscheduled = false, unscheduledVisits, filtersState, scheduledVisitDataProvider)
    }
    /**
     * Emits a position only for the first non-empty list and null afterwards, so the UI scrolls
     * just once. If the first emissions are empty, firstTime stays true until items arrive.
     */
    private val scrollPositionFlow = visitListFlow.scan(ScrollPositionState(firstTime = true, position = null)) { state, items ->
        if (state.firstTime && items.isNotEmpty()) {
            // Picks the first item that has a date banner. For 5 items with a banner at index 2
            // the result is 2, and with no banner it is 4, the last index.
            val defIdx = items.indexOfFirst { hasNavigateTarget(it) }
            ScrollPositionState(firstTime = false, position = defIdx.takeIf { it >= 0 } ?: items.lastIndex)
        } else {
            // Once the first scroll has been chosen, later lists keep firstTime false and always
            // map to null.
            state.copy(position = null)
        }
    }.map { it.position }

    private fun hasNavigateTarget(item: VisitListItem) = item.dateBanner != null


    /**
     * Any change to the five sources rebuilds both sections. While nobody has collected yet, the
     * initial value is an empty state that is not loading. Sharing stops 5 seconds after the last
     * collector leaves.
     */
    val uiState: StateFlow<UiState> = combine(
        loadingState,
        unscheduledVisitsState,
        filtersFlow,
        scrollPositionFlow,
        navigateTarget
    ) { loading, unscheduledVisits, filtersState, scrollTo, navigateToSite  ->
        UiState(
            isLoading = loading,
            unscheduledVisits = buildVisitItems(isUnscheduled = true, unscheduledVisits, filtersState, scheduledVisitDataProvider),
            scheduledVisits = buildVisitItems(isUnscheduled = false, unscheduledVisits, filtersState, scheduledVisitDataProvider),
            scrollToPosition = scrollTo,
            navigateToSite = navigateToSite
        )
    }
    .stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = UiState()
    )

    init {
        analytics.trackEvent(AnalyticEvent.TaskEvent("initialize_visit_list_view_model"))
    }

    private data class ScrollPositionState(
        val firstTime: Boolean,
        val position: Int?
    )

    /**
     * A visit counts as unscheduled when it is flagged as a scheduled visit but has no date. A
     * dateless visit without the flag falls into the other section.
     */
    private fun TrialVisitItem.isUnscheduledVisit() = isScheduledVisit && date == null

    /**
     * visitsMap is a list, despite its name. Neighbour lookups depend on the sort order produced
     * here.
     */
    private fun buildVisitItems(isUnscheduled: Boolean,
                                visitsMap: List<TrialVisitItem>,
                                filtersState: TrialFilterModel,
                                scheduledVisitDataProvider: ScheduledVisitDataProvider): List<VisitListItem> {
            // Keeps the requested section. Filters are applied only when highlightFiltered is
            // false; otherwise every visit stays. The list is sorted by date, with nulls first
            // under compareBy. Each item receives the previous and next sorted visits, or null at
            // the two ends.
            val filteredTrials = visitsMap
                .filter { isUnscheduled == it.isUnscheduledVisit() }
                // apply filters
                .let { if (!filtersState.highlightFiltered) {
                    it.filter { trial -> trial.matchesFilters(filtersState, mainCounter, secondaryCounter) }
                } else {
                    it
                } }
                .sortedWith(
                    compareBy<TrialVisitItem> { it.date } // Sort in ascending order by date
                        .thenBy { !it.isScheduledVisit }    // Sort unscheduled to the bottom of the section
                        .thenBy { it.scheduledVisit.order } // Then by visit state
                )
                .let { sortedTrials ->
                    sortedTrials.mapIndexed { index, listTrial ->
                        listTrial.createVisitListItem(
                            filtersState,
                            startVisit = sortedTrials.getOrNull(index - 1),
                            endVisit = sortedTrials.getOrNull(index + 1),
                            mainCounter,
                            secondaryCounter,
                            scheduledVisitDataProvider,
                            ::visitKey
                        )
                    }
                }
            return filteredTrials
    }

    /**
     * Used as a function reference during item creation. It reads a stored value keyed by
     * scheduled visit and site.
     */
    private fun visitKey(visit: VisitModel): String = visitDao.getStoredValue(visit.scheduledVisitId, visit.siteId)

    /**
     * Runs on the background dispatcher. Every branch except NavigateToSite ends with a full
     * reload.
     */
    fun onItemAction(option: VisitAction, item: VisitListItem) {
        viewModelScope.launch(backgroundDispatcher) {
            // These helpers build a fresh filter with highlightFiltered set to true. The old
            // filter is passed in but not read.
            fun filterByList(newVisits: List<String>, oldFilter: TrialFilterModel) =
                TrialFilterModel(highlightFiltered = true, selectedSiteIds = newVisits)

            fun filterByIndex(position: Int, oldFilter: TrialFilterModel) =
                TrialFilterModel(highlightFiltered = true, selectedTrialIds = listOf(position))

            fun filterByQuery(query: String, position: Int, oldFilter: TrialFilterModel) =
                TrialFilterModel(highlightFiltered = true, selectedTrialIds = listOf(position), selectedVisits = listOf(query))

            var needReloadData = true
            when (option) {
                is VisitAction.Delete -> {
                    visitManager.deleteVisit((item.mainVisitId))
                }
                is VisitAction.MarkCompleted ->
                    visitManager.saveVisit(item.mainVisit, true)
                is VisitAction.MarkNotCompleted ->
                    visitManager.saveVisit(item.mainVisit, false)
                is VisitAction.HighlightTrial ->
                    filtersStore.update { oldFilter -> filterByIndex(item.statusColor, oldFilter) }
                is VisitAction.HighlightSite ->
                    filtersStore.update { oldFilter -> filterByList(item.visitOptionItems.map { it.value }, oldFilter) }
                is VisitAction.HighlightVisitTypeAndTrial ->
                    filtersStore.update { oldFilter -> filterByQuery(item.visitName, item.statusColor, oldFilter) }
                is VisitAction.NavigateToSite -> {
                    // Navigation only changes navigateTarget, so no reload happens. The UI is
                    // expected to call clearNavigateTarget once it has handled the target.
                    needReloadData = false
                    navigateTarget.value = item.firstLocation
                }
            }
            if (needReloadData) loadVisitListData()
        }
    }


    /**
     * Sets loading to true on the caller's thread, then does the loading on the background
     * dispatcher. The visible trial IDs come from an empty default filter, not from the stored
     * one.
     */
    fun loadVisitListData() {
        analytics.trackEvent(AnalyticEvent.TaskEvent("load_visit_list_data"))
        loadingState.value = true
        val visibleTrialIds = trialsProvider.trials(TrialFilterModel()).map { it.trial.id }
        viewModelScope.launch(backgroundDispatcher) {
            // The counters are replaced before the visits are published. Once the visits are
            // published, the list is rebuilt against the new counters.
            mainCounter = measurementCounterFactory.newVisitPlotSource(visibleTrialIds)
            secondaryCounter = measurementCounterFactory.newPlotViewSource(visibleTrialIds)
            val unscheduledVisits = scheduledVisitDataProvider.loadScheduledVisits(visibleTrialIds)
            unscheduledVisitsState.value = unscheduledVisits
            // Loading is cleared only after the visits are set. If a load throws, loading stays
            // true.
            loadingState.value = false
        }
    }

    /**
     * Resets the one-shot navigation so that the same target is not acted on again when the state
     * is re-emitted.
     */
    fun clearNavigateTarget() {
        navigateTarget.value = null
    }
}
