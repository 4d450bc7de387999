/*
 * Builds the page list for one trial's screen. When it is created, it reads the trial id from
 * saved state. It then runs two provider queries at the same time on an IO coroutine and publishes
 * the result through uiState, setting isLoading to false. The list always starts with the details
 * page and the observation groups page, and may add one more page for visits or sites. The state's
 * items and trialId match the arguments that SectionsPager.updateContents takes.
 */
package com.belvania.fieldtrials.activities

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TrialDetailViewModel(
    private val trialDetailsProvider: TrialDetailProviderInterface,
    savedStateHandle: SavedStateHandle
) :
    ViewModel() {
    /**
     * Construction fails if saved state has no "trial_id".
     */
    // AppNavigator puts the id as an Int extra, mvvm/base/Router as a String; the database keys are Strings.
    private val trialId: String = savedStateHandle.get<Any>("trial_id")?.toString()
        ?: throw IllegalArgumentException("Trial ID is required")

    /**
     * Starts with isLoading true and no items, so observers see a loading state until the
     * coroutine publishes.
     */
    private val _uiState = MutableStateFlow(UiState(trialId = trialId))
    val uiState: StateFlow<UiState> = _uiState

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Load both flags in parallel
            val hasSitesDeferred = async { trialDetailsProvider.getSites(trialId).isNotEmpty() }
            val hasScheduledVisitsDeferred = async { trialDetailsProvider.hasScheduledVisits(trialId) }

            // Both queries start before either await, so they run side by side; if either throws,
            // the update below never runs and isLoading stays true.
            val hasSites = hasSitesDeferred.await()
            val hasScheduledVisits = hasScheduledVisitsDeferred.await()

            _uiState.update { currentState ->
                val pages = mutableListOf(
                    R.string.trial_details_title,
                    R.string.trial_observation_groups_title
                )

                // Visits take priority: when both are true the pages are details, observation
                // groups, visits. The sites page appears only when there are no scheduled visits,
                // and no third page is added when both are false.
                if (hasScheduledVisits) {
                    pages.add(R.string.visits)
                } else if (hasSites) {
                    pages.add(R.string.sites)
                }

                currentState.copy(isLoading = false, items = pages)
            }
        }
    }

    data class UiState(
        val isLoading: Boolean = true,
        val trialId: String,
        val items: List<Int> = emptyList()
    )
}
