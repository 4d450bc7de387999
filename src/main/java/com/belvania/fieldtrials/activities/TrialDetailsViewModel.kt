/*
 * Builds the menu for one trial's details screen. The trial id comes from saved state. At
 * construction, two lookups are started together to check whether the trial has data points and
 * whether it is active. Their results become a list of string resource ids, published with the
 * loading flag cleared.
 */
package com.belvania.fieldtrials.activities

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvania.fieldtrials.R
import app.data2.SiteLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TrialDetailsViewModel(
    private val trialDetailsProvider: SiteLookup,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Construction throws IllegalArgumentException if "trial_id" is absent.
     */
    private val trialId = requireNotNull(savedStateHandle.get<Int>("trial_id")) {
        "Trial ID is required"
    }

    private val uiState = MutableStateFlow(
        UiState(
            trialId = trialId,
        ),
    )
    val state: StateFlow<UiState>
        get() = uiState

    init {
        viewModelScope.launch(Dispatchers.Main) {
            // Both lookups start before either is awaited, so their suspensions can overlap.
            val trialContainsData = async { trialDetailsProvider.getDataPoints(trialId).isNotEmpty() }
            val trialIsActive = async { trialDetailsProvider.isTrialActive(trialId) }

            val hasDataPoints = trialContainsData.await()
            val isActive = trialIsActive.await()

            // Rebuild the state until it is swapped in without a concurrent change
            do {
                val currentState = uiState.value
                val items = mutableListOf<Int>()

                items.add(R.string.menu_item_pests)
                items.add(R.string.menu_item_weeds)

                // Being active takes precedence. An active trial with data points gets pests,
                // weeds and end trial. An inactive trial with data gets upload instead. An
                // inactive trial with no data keeps only the first two items.
                when {
                    isActive -> {
                        items.add(R.string.menu_item_end_trial)
                    }
                    hasDataPoints -> {
                        items.add(R.string.menu_item_upload_trial)
                    }
                }

                val newState = currentState.copy(
                    items = items,
                    isLoading = false,
                )
            } while (!uiState.compareAndSet(currentState, newState))
        }
    }

    /**
     * The items list holds string resource ids in display order.
     */
    data class UiState(
        val isLoading: Boolean = true,
        val trialId: Int,
        val items: List<Int> = listOf(),
    )
}
