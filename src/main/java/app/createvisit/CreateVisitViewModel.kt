/*
 * Holds the screen state for creating a visit from a scheduled visit: it seeds a single UiState
 * from the route arguments, loads candidate sites, tracks the chosen site and date, and finally
 * asks the visit repository to create the visit. Every change goes through the private
 * MutableStateFlow, and the UI observes it read-only through uiStateFlow. Navigation requests and
 * error messages are stored as nullable fields that the UI must clear with the matching clear
 * methods once it has acted on them, or they stay set. Save is enabled only while isFormValid
 * accepts the current site and date.
 */
package app.createvisit

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvania.fieldtrials.R
import app.chart.DataState
import app.core.today
import app.data2.ScheduledVisitDataProvider
import app.data2.SiteLookup
import app.repository.VisitRepository
import app.trial4.CountState
import app.trial4.IdValuePair
import app.ui2.AppNavigator
import app.ui2.ResourceProvider
import createvisit.navigation.CreateVisitSummaryRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

class CreateVisitViewModel(
    savedStateHandle: SavedStateHandle,
    trialDetailProvider: SiteLookup,
    private val visitManager: VisitRepository,
    private val analytics: AnalyticsEventSink,
    private val resourceProvider: ResourceProvider,
    private val scheduledVisitDataProvider: ScheduledVisitDataProvider
) : ViewModel() {

    /**
     * Route arguments are read from the saved state handle once, at construction, and never change
     * afterwards.
     */
    private val args = CreateVisitSummaryRoute.create(savedStateHandle).args

    data class UiState(
        val scheduledVisitName: String? = null,
        val scheduledDate: LocalDate? = null,
        val trialName: String? = null,
        val availableSites: List<IdValuePair> = emptyList(),
        val measurementCountString: DataState<String?> = DataState.DataStateLoading,
        val countState: CountState = CountState.UNKNOWN,
        val selectedDate: LocalDate? = null,
        val selectedSiteId: String? = null,
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
        val navigateToOverview: AppNavigator.NavigateToOverviewArgs? = null,
        val navigateToCreateSite: AppNavigator.NavigateToCreateSiteArgs? = null,
        val saveEnabled: Boolean = false,
        val isSiteCreationAllowed: Boolean = false,
        val showDateSelection: Boolean = true
    )

    /**
     * selectedDate starts as today only when a date is required and null otherwise. The count text
     * is a success when the route supplied one and loading when it did not. saveEnabled starts
     * false because no site is selected yet.
     */
    private val uiState = MutableStateFlow(
        UiState(
            scheduledVisitName = args.scheduledVisitName,
            scheduledDate = args.scheduledDate,
            trialName = args.trialName,
            measurementCountString = args.measurementCountString?.let { DataState.DataStateSuccess(it) }
                ?: DataState.DataStateLoading,
            countState = args.countState,
            selectedDate = if (args.isDateRequired) LocalDate.today else null,
            isSiteCreationAllowed = args.trialId?.let {
                // This lookup runs synchronously during construction. Without a trialId, site
                // creation is treated as not allowed.
                trialDetailProvider.isSiteCreationAllowed(it)
            } ?: false,
            showDateSelection = args.isDateRequired
        )
    )

    val uiStateFlow: StateFlow<UiState>
        get() = uiState

    fun loadAvailableSites() {
        viewModelScope.launch {
            // If either id is missing, the coroutine returns before setting isLoading, so the site
            // list stays empty and no spinner shows.
            val trialId = args.trialId ?: return@launch
            val scheduledVisitId = args.scheduledVisitId ?: return@launch
            val scheduledDate = args.scheduledDate
            uiState.update { it.copy(isLoading = true) }
            val siteDetails = scheduledVisitDataProvider.findUnderfilledSites(
                trialId,
                scheduledVisitId,
                scheduledDate
            )
            uiState.update { state ->
                val availableSites =
                    siteDetails.map {
                        IdValuePair(id = it.id, value = it.name)
                    }
                // When exactly one site comes back it is selected automatically. Otherwise the
                // previous selection is kept, even if it is not in the new list.
                val preselectedSiteId = if (siteDetails.size == 1) {
                    siteDetails.first().id
                } else {
                    state.selectedSiteId
                }
                // saveEnabled is recomputed here because the automatic preselection can change
                // whether the form is valid.
                state.copy(
                    availableSites = availableSites,
                    selectedSiteId = preselectedSiteId,
                    isLoading = false,
                    saveEnabled = isFormValid(preselectedSiteId, state.selectedDate)
                )
            }
        }
    }

    /**
     * Called by the UI after it navigates, so the same navigation is not repeated on the next
     * state emission.
     */
    fun clearOverviewNavigation() {
        uiState.update { it.copy(navigateToOverview = null) }
    }

    fun clearErrorMessage() {
        uiState.update { it.copy(errorMessage = null) }
    }

    fun onAddSiteClicked() {
        // Expects args.trialId to be set; the non-null assertion throws otherwise.
        uiState.update { it.copy(navigateToCreateSite = AppNavigator.NavigateToCreateSiteArgs(args.trialId!!)) }
    }

    fun onDateSelected(date: LocalDate?) {
        uiState.update {
            // Validation uses the updated state, so the new date is checked together with the site
            // that is currently selected.
            val newState = it.copy(selectedDate = date)
            newState.copy(
                saveEnabled = isFormValid(
                    newState.selectedSiteId,
                    date
                )
            )
        }
    }

    fun onSiteSelected(siteId: String?) {
        uiState.update {
            val newState = it.copy(selectedSiteId = siteId)
            newState.copy(
                saveEnabled = isFormValid(
                    siteId,
                    newState.selectedDate
                )
            )
        }
    }

    // A date is only required when date selection is shown.
    private fun isFormValid(selectedSiteId: String?, selectedDate: LocalDate?): Boolean {
        // Example: with site "s1" and no date, this returns true when no date is required and
        // false when one is.
        return if (!args.isDateRequired) {
            selectedSiteId != null
        } else {
            selectedSiteId != null && selectedDate != null
        }
    }

    fun clearNavigation() {
        uiState.update { it.copy(navigateToCreateSite = null) }
    }

    fun createVisit() {
        viewModelScope.launch {
            uiState.update { it.copy(isLoading = true) }
            val trialId = args.trialId
            val scheduledVisitId = args.scheduledVisitId
            // Site and date are read from the state at the moment the coroutine runs, not from the
            // function arguments.
            val selectedDate = uiState.value.selectedDate
            val selectedSiteId = uiState.value.selectedSiteId
            val showDateSelection = args.isDateRequired
            // Repeats the isFormValid rule and also requires both ids from the route.
            if (trialId == null || scheduledVisitId == null || selectedSiteId == null ||
                (showDateSelection && selectedDate == null)
            ) {
                // Records which inputs were missing so the failed attempt can be traced.
                analytics.trackEvent(
                    AnalyticEvent.ErrorEvent(
                        "create_visit_error",
                        mutableMapOf<String, Any?>(
                            "trialId" to trialId,
                            "scheduledVisitId" to scheduledVisitId,
                            "selectedDate" to selectedDate,
                            "selectedSiteId" to selectedSiteId
                        )
                    )
                )
                uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceProvider.getString(R.string.failed_to_create_visit)
                    )
                }
                // This early return happens before the try block, so the finally is skipped; the
                // update above has already cleared isLoading.
                return@launch
            }
            try {
                // selectedDate can be null here when no date is required.
                val visitId =
                    visitManager.createVisit(trialId, scheduledVisitId, selectedSiteId, selectedDate)
                // Success only requests navigation; the finally block clears the loading flag.
                uiState.update { it.copy(navigateToOverview = AppNavigator.NavigateToOverviewArgs(trialId, visitId, selectedSiteId)) }
            } catch (ex: Exception) {
                // Only the exception message is logged, not the ids that were submitted.
                analytics.trackEvent(
                    AnalyticEvent.ErrorEvent(
                        "create_visit_error",
                        mutableMapOf<String, Any?>(
                            "reason" to ex.localizedMessage
                        )
                    )
                )
                uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceProvider.getString(
                            R.string.failed_to_create_visit
                        )
                    )
                }
            } finally {
                // Runs after both success and a caught failure, so the loading indicator is
                // cleared either way.
                uiState.update { it.copy(isLoading = false) }
            }
        }
    }
}
