/*
 * Backs a trial filter screen with the options in each filter category and which of them are
 * selected. The option lists are loaded once from the data source into a private state flow, while
 * the selection itself lives only in the filter store. observeUiState merges the store, the loaded
 * options and the sync-enabled flag, marking as selected each option whose id appears in the
 * stored filter model. The setters never touch the UI state directly: they rewrite the store's
 * model via copy, and the combined flow then emits the new selection.
 */
package app.filter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.plot.filter.TrialDataSource
import app.plot.filter.TrialFilterModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import app.mainfilter.FilterType

import app.trial4.IdValuePair

import store.FilterStore

class FilterViewModel(
    private val filterStore: FilterStore<TrialFilterModel>, // Alle Filter-Optionen
    private val dataProvider: TrialDataSource,
    selectiveSyncEnabledStore: FilterStore<Boolean>

    ) : ViewModel() {

    /**
     * This flag only decides whether the synced-only toggle is shown (showSyncedOnlyVisible); the
     * toggle's value itself comes from the filter store.
     */
    private val syncEnabled = selectiveSyncEnabledStore.observe()

    private fun applySyncedOnly(synced: Boolean, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(showSyncedOnly = synced)

    private fun applyHideCompleted(hide: Boolean, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(hideCompleted = hide)

    private fun applyHighlightFiltered(highlight: Boolean, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(highlightFiltered = highlight)

    /**
     * Each apply helper returns a copy of the model with one field replaced. Trial, partner and
     * customer ids are stored after toInt, while visits, crops and sites keep the id as it is.
     */
    private fun applyTrialSelection(list: List<IdValuePair>, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(selectedTrialIds = list.map { it.id.toInt() })

    private fun applyVisitSelection(list: List<IdValuePair>, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(selectedVisits = list.map { it.id })

    private fun applyCropSelection(list: List<IdValuePair>, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(selectedCropIds = list.map { it.id })

    private fun applySiteSelection(list: List<IdValuePair>, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(selectedSiteIds = list.map { it.id })

    private fun applyPartnerSelection(list: List<IdValuePair>, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(selectedPartnerIds = list.map { it.id.toInt() })

    private fun applyCustomerSelection(list: List<IdValuePair>, filters: TrialFilterModel): TrialFilterModel =
        filters.copy(selectedCustomerIds = list.map { it.id.toInt() })

    data class UiState(
        val showSyncedOnly: Boolean = false,
        val showSyncedOnlyVisible: Boolean = false,
        val hideCompleted: Boolean = false,
        val highlightFiltered: Boolean = false,

        val trials: List<IdValuePair> = emptyList(), // Alle Daten für die Filter
        val selectedTrials: List<IdValuePair> = emptyList(),
        val crops: List<IdValuePair> = emptyList(), // Alle Daten für die Filter
        val selectedCrops: List<IdValuePair> = emptyList(),
        val visits: List<IdValuePair> = emptyList(), // Alle Daten für die Filter
        val selectedVisits: List<IdValuePair> = emptyList(),
        val sites: List<IdValuePair> = emptyList(), // Alle Daten für die Filter
        val selectedSites: List<IdValuePair> = emptyList(),
        val partners: List<IdValuePair> = emptyList(), // Alle Daten für die Filter
        val selectedPartners: List<IdValuePair> = emptyList(),
        val customers: List<IdValuePair> = emptyList(),// Alle Daten für die Filter
        val selectedCustomers: List<IdValuePair> = emptyList(),
    ) {
        // Counts every selection list and all three toggles, but not showSyncedOnlyVisible, which
        // only controls visibility. For example, with all lists empty and only hideCompleted true,
        // the result is true.
        val hasActiveFilters: Boolean
            get() = selectedTrials.isNotEmpty() ||
                    selectedCrops.isNotEmpty() ||
                    selectedVisits.isNotEmpty() ||
                    selectedSites.isNotEmpty() ||
                    selectedCustomers.isNotEmpty() ||
                    selectedPartners.isNotEmpty() ||
                    showSyncedOnly ||
                    hideCompleted ||
                    highlightFiltered
    }

    /**
     * Holds the option lists. Its selected fields and toggles stay at their defaults because
     * observeUiState recomputes them from the store on every emission.
     */
    private val state = MutableStateFlow(UiState())

    init {
        // Runs once per ViewModel and is cancelled with viewModelScope. Until loadAll returns,
        // every option list is empty, so the combined state shows no selections even if the store
        // already holds ids.
        viewModelScope.launch {
            val data =
                dataProvider.loadAll()
            state.update { currentState ->
                currentState.copy(
                    trials = data.trials,
                    crops = data.crops,
                    visits = data.visits,
                    sites = data.sites,
                    partners = data.partners,
                    customers = data.customers,
                )
            }
        }
    }

    /**
     * Each call builds a new combined StateFlow with its own upstream collection. combine emits
     * only after all three sources have emitted. Until then, and after the 5 s WhileSubscribed
     * grace period with no collectors, the value is a default UiState().
     */
    fun observeUiState(): StateFlow<UiState> =

        combine(
            filterStore.observe(),
            state,
            syncEnabled

        ) { model, ui, syncedOnly ->

            // Ausgewählt sind die Einträge, deren IDs im gespeicherten Filter stehen
            val trials =
                ui.trials.filter { model.selectedTrialIds.contains(it.id.toInt()) }
            val visits =
                ui.visits.filter { model.selectedVisits.contains(it.id) }
            // Selected lists keep the order of the option lists, not the order of the stored ids.
            // Stored ids without a matching option are missing from the UI but stay in the store.
            // For example, stored trial ids [3, 7] and options with ids 7 and 9 give a
            // selectedTrials list holding only the entry with id 7.
            val crops =
                ui.crops.filter { model.selectedCropIds.contains(it.id) }
            val sites = ui.sites.filter {
                model.selectedSiteIds.contains(it.id)
            }
            val partners =
                ui.partners.filter { model.selectedPartnerIds.contains(it.id.toInt()) }
            val customers =
                ui.customers.filter { model.selectedCustomerIds.contains(it.id.toInt()) }

            ui.copy(
                showSyncedOnly = model.showSyncedOnly,
                showSyncedOnlyVisible = syncedOnly,
                hideCompleted = model.hideCompleted,
                highlightFiltered = model.highlightFiltered,

                selectedTrials = trials,
                selectedCrops = crops,
                selectedVisits = visits,
                selectedSites = sites,
                selectedPartners = partners,
                selectedCustomers = customers

            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), UiState())

    /**
     * Replaces the whole model with a default TrialFilterModel. The sync-enabled store is not
     * changed.
     */
    fun resetFilters() {
        filterStore.set(
            TrialFilterModel()
        )
    }

    /**
     * update passes the current model to the lambda, so only showSyncedOnly changes and all other
     * stored selections are kept.
     */
    fun setSyncedOnly(synced: Boolean) {
        filterStore.update { filters -> applySyncedOnly(synced, filters) }
    }

    fun setHideCompleted(hide: Boolean) {
        filterStore.update { filters -> applyHideCompleted(hide, filters) }
    }

    fun setHighlightFiltered(highlight: Boolean) {
        filterStore.update { filters -> applyHighlightFiltered(highlight, filters) }
    }

    /**
     * filter is matched against FilterType ids, and only the first matching branch runs. An
     * unknown id changes nothing. The given list replaces that category's previous selection
     * entirely, so an empty list clears it.
     */
    fun updateSelection(filter: Int, updatedList: List<IdValuePair>) {

        if (filter == FilterType.TRIALS.id) {
            filterStore.update { filters -> applyTrialSelection(updatedList, filters) }
        } else if (filter == FilterType.VISITS.id) {
            filterStore.update { filters -> applyVisitSelection(updatedList, filters) }
        } else if (filter == FilterType.SITES.id) {
            filterStore.update { filters -> applySiteSelection(updatedList, filters) }
        } else if (filter == FilterType.CROPS.id) {
            filterStore.update { filters -> applyCropSelection(updatedList, filters) }
        } else if (filter == FilterType.PARTNERS.id) {
            filterStore.update { filters -> applyPartnerSelection(updatedList, filters) }
        } else if (filter == FilterType.CUSTOMERS.id) {
            filterStore.update { filters -> applyCustomerSelection(updatedList, filters) }
        }
    }
}
