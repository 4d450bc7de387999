/*
 * Turns sync repository states into paced UI states for a selective sync progress screen. A
 * coroutine reads the repository's RxJava state subject, maps each state to a UI state and queues
 * it on an unbounded channel. A second coroutine drains that channel and writes each queued state
 * to the exposed StateFlow after a fixed delay. Both coroutines run in viewModelScope and stop
 * when the ViewModel is cleared.
 */
package com.belvania.fieldtrials.sync.fragment

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.repository.SyncRepository
import com.belvania.fieldtrials.mvvm.repository.SyncRepository.State.Status.*
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.openSubscription

class SyncSelectiveProgressViewModel(
    syncRepository: SyncRepositoryInterface,
    resourceProvider: ResourceProviderInterface,
) : ViewModel() {

    /**
     * Holds the tenant-data title until the first repository state has been published.
     */
    private val _uiState = MutableStateFlow(
        SyncSelectiveProgressUIState(
            resourceProvider.getString(R.string.sel_sync_step_syncing_tenant_data)
        )
    )
    val uiState: StateFlow<SyncSelectiveProgressUIState> get() = _uiState

    /**
     * The channel is unbounded, so trySend does not fail on capacity and bursts of states are
     * queued rather than dropped.
     */
    internal val stepsChannel = Channel<SyncSelectiveProgressUIState>(Channel.UNLIMITED)

    init {
        viewModelScope.launch {
            // consume cancels the Rx subscription when the loop ends or the scope is cancelled.
            syncRepository.syncStateSubject.openSubscription().consume {
                for (state in this) {
                    // A non-blank error message sets isError and replaces subMessage, so an error
                    // state shows the error text instead of the sub-message.
                    stepsChannel.trySend(
                        SyncSelectiveProgressUIState(
                            title = state.message,
                            isError = state.errorMessage.isNotBlank(),
                            message = state.errorMessage.ifBlank { state.subMessage },
                            progressStep = state.progressStep,
                            isSyncComplete = state.status == FINISHED,
                            actionTextRes = state.status.toActionMessage(),
                        )
                    )
                }
            }
        }

        processSteps()
    }

    // Publishes queued states one by one, each after a minimum delay
    private fun processSteps() = viewModelScope.launch {
        for (nextState in stepsChannel) {
            // The wait comes before each write, so even the first state appears after 250 ms, and
            // three states arriving together are shown over about 750 ms.
            delay(MIN_STEP_DELAY)
            _uiState.value = nextState
        }
    }

    /**
     * Any status not listed maps to null, leaving no action text.
     */
    internal fun SyncRepository.State.Status.toActionMessage() = when (this) {
        FINISHED -> R.string.done
        SYNC_ERROR, NETWORK_ERROR -> R.string.sync_again
        REAUTHENTICATION_NEEDED -> R.string.login
        else -> null
    }

    data class SyncSelectiveProgressUIState(
        val title: String = "",
        val isError: Boolean = false,
        val progressStep: Int = 0,
        val isSyncComplete: Boolean = false,
        val message: String? = null,
        @StringRes val actionTextRes: Int? = null,
    ) {
        /**
         * Progress is hidden once the sync is complete or has failed.
         */
        val showProgress: Boolean get() = !isSyncComplete && !isError
    }

    companion object {
        private const val MIN_STEP_DELAY = 250L
    }

}
