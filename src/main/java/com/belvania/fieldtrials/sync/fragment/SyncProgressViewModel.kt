package com.belvania.fieldtrials.sync.fragment

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvania.fieldtrials.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SyncProgressViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(SyncProgressUIState())
    /**
     * Unlimited capacity means trySend never suspends and never drops a step, since the channel is
     * never closed.
     */
    private val stepsChannel = Channel<SyncStep>(capacity = Channel.UNLIMITED)

    /**
     * Must stay below the property initializers: the coroutine reads stepsChannel and _uiState,
     * which are only set in declaration order.
     */
    init {
        processSteps()
    }

    val uiState: StateFlow<SyncProgressUIState>
        get() = _uiState

    data class SyncProgressUIState(
            val progressStep: Int = 0,
            val isSyncComplete: Boolean = false,
            val isError: Boolean = false,
            val titleRes: Int = R.string.sync_in_progress,
            val messageRes: Int? = null,
            val actionTextRes: Int? = null
    ) {
        /**
         * Once an Error is applied, no Step or Complete clears isError; only start() does.
         */
        val showProgress get() = !isSyncComplete && !isError
        /**
         * On completion the success title overrides any titleRes set through setTitle.
         */
        val title get() = if (isSyncComplete) R.string.success_sync else titleRes
    }

    sealed class SyncStep {
        data class Step(val stepNumber: Int, val message: Int?): SyncStep()
        data class Error(@StringRes val message: Int, @StringRes val actionMessage: Int): SyncStep()
        data object Complete : SyncStep()
    }

    /**
     * Process steps on a separate coroutine with a delay.
     * This acts as a throttle to ensure the user has enough time to read the screen between each
     * step. Each step is applied on top of the previous state.
     */
    private fun processSteps() = viewModelScope.launch {
        // At most one update every MIN_STEP_DELAY; four queued steps show the last about 750 ms
        // after the first.
        for (step in stepsChannel) {
            when (step) {
                is SyncStep.Step -> _uiState.update { old ->
                    old.copy(
                        progressStep = step.stepNumber,
                        isSyncComplete = false,
                        messageRes = step.message,
                        actionTextRes = null
                    )
                }

                is SyncStep.Complete -> _uiState.update { old ->
                    old.copy(
                        isSyncComplete = true,
                        messageRes = null,
                        actionTextRes = R.string.done
                    )
                }

                is SyncStep.Error -> _uiState.update { old ->
                    old.copy(
                        isError = true,
                        messageRes = step.message,
                        actionTextRes = step.actionMessage
                    )
                }
            }

            // This helps to ensure the user gets enough time to read the messages on the screen.
            delay(MIN_STEP_DELAY)
        }
    }

    /**
     * Reset the UI to the initial state so it's ready for a new sync event
     */
    fun start() {
        // Bypasses the queue, so steps still queued are applied afterward on top of this reset
        // state.
        _uiState.value = SyncProgressUIState()
    }

    /**
     * Update the UI with a arbitrary message.
     */
    fun setMessage(message: Int) {
        // Applied at once, outside the throttle, and may be overwritten by the next queued step.
        _uiState.update { old -> old.copy(messageRes = message) }
    }

    /**
     * Update the UI with a arbitrary title.
     */
    fun setTitle(title: Int) {
        _uiState.update { old -> old.copy(titleRes = title) }
    }

    /**
     * Queues a completed step on the steps channel.
     */
    fun completeStep(step: Int, message: Int?) {
         stepsChannel.trySend(SyncStep.Step(step, message))
    }

    /**
     * Notify the synchronization sequence has finished and was successful
     */
    fun syncComplete() {
        stepsChannel.trySend(SyncStep.Complete)
    }

    /**
     * We'll simply update the UI with the message provided by mapping it to a friendly string.
     */
    fun setError(error: Int) {
        // Codes 3, 5 and 6 share one message; any unlisted code maps to the unknown error.
        val message = when (error) {
            4 -> R.string.error_network
            1 -> R.string.sync_error_login
            2 -> R.string.sync_error_auth
            7 -> R.string.sync_error_tenant_expired
            8 -> R.string.sync_error_trial_permissions
            3 -> R.string.sync_error_went_wrong
            9 -> R.string.sync_error_version_out_of_date
            10 -> R.string.sync_error_out_of_memory
            5 -> R.string.sync_error_went_wrong
            6 -> R.string.sync_error_went_wrong
            else -> R.string.sync_error_unknown
        }
        // Only code 1 offers login; every other error offers another sync.
        val actionMessage = if (error == 1) {
            R.string.login
        } else {
            R.string.sync_again
        }
        stepsChannel.trySend(SyncStep.Error(message, actionMessage))
    }

    companion object {
        private const val MIN_STEP_DELAY: Long = 250
    }
}
