/*
 * Turns SyncState values into SyncProgressUiState for a progress screen. The init block collects
 * the flow for the view model's lifetime and stores each mapped state. Completed and Failed states
 * copy the current UI state. Idle, starting and in-progress states start from defaults, so the
 * next such emission drops any value set through setTitle or setMessage.
 */
package app.sync2

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.MessageResolver
import app.sync11.SyncError
import app.sync11.SyncState
import app.sync11.SyncStep
import com.belvania.fieldtrials.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject

class SyncProgressViewModel(private val syncState: StateFlow<SyncState>) : ViewModel() {

    /**
     * Fetched lazily from Koin on its first use, which is the first message lookup in toUiState.
     */
    private val stringResolver by inject<MessageResolver>(MessageResolver::class.java)

    private val uiState = MutableStateFlow(SyncProgressUiState())

    init {
        // observe the sync state when initialized
        viewModelScope.launch {
            // distinctUntilChanged compares data class values, so a sync state that maps to an
            // equal UI state is not stored again.
            syncState
                .map { toUiState(it) }
                .distinctUntilChanged()
                .collect { uiState.value = it }
        }
    }

    fun getUiState(): StateFlow<SyncProgressUiState> = uiState

    fun setMessage(message: String) {
        uiState.update { it.copy(message = message) }
    }

    fun setTitle(@StringRes titleRes: Int) {
        uiState.update { it.copy(titleRes = titleRes) }
    }

    /**
     * Marks completion directly, clears the message and offers the redo action; the next sync
     * state emission replaces this.
     */
    fun setSyncComplete() {
        uiState.update {
            it.copy(
                isSyncComplete = true,
                message = null,
                actionTextRes = R.string.progress_error_redo,
            )
        }
    }

    private fun toErrorUiState(state: SyncState.Failed): SyncProgressUiState {
        val (messageKey, messageArgs) = state.message
        val message = stringResolver.resolve(messageKey, messageArgs)
        // UpdateRequired gets sync_download_open; every other error gets progress_error_button.
        val actionTextRes =
            if (state.error == SyncError.UpdateRequired) {
                R.string.sync_download_open
            } else {
                R.string.progress_error_button
            }
        // Copies the current state, so progressStep and titleRes carry over under the error
        // fields.
        return uiState.value.copy(
            isError = true,
            message = message,
            actionTextRes = actionTextRes,
        )
    }

    private fun toUiState(state: SyncState): SyncProgressUiState {
        // The message is resolved for every state, including Idle, which then discards it.
        val (messageKey, messageArgs) = state.message
        val message = stringResolver.resolve(messageKey, messageArgs)
        return when (state) {
            SyncState.Idle -> SyncProgressUiState()
            SyncState.Completed ->
                uiState.value.copy(
                    isSyncComplete = true,
                    message = message,
                    actionTextRes = R.string.progress_error_redo,
                )
            is SyncState.Failed -> toErrorUiState(state)
            SyncState.Starting -> SyncProgressUiState(progressStep = 1, message = message)
            is SyncState.InProgress ->
                when (state.step) {
                    SyncStep.Starting -> SyncProgressUiState(progressStep = 1, message = message)
                    SyncStep.Connecting -> SyncProgressUiState(progressStep = 1, message = message)
                    // For example, InProgress with Downloading gives progressStep 2 and the
                    // resolved message, with every other field at its default and actionTextRes
                    // null.
                    SyncStep.Downloading -> SyncProgressUiState(progressStep = 2, message = message)
                    SyncStep.Processing -> SyncProgressUiState(progressStep = 3, message = message)
                    is SyncStep.Finishing -> SyncProgressUiState(progressStep = 5, message = message)
                }
        }
    }

    data class SyncProgressUiState(
        val progressStep: Int = 0,
        val isSyncComplete: Boolean = false,
        val isError: Boolean = false,
        @StringRes private val titleRes: Int = R.string.progress_waiting_title,
        val message: String? = null,
        @StringRes val actionTextRes: Int? = null,
    ) {
        @StringRes
        fun getTitleRes(): Int =
            when {
                // Completion always shows the success title, whatever titleRes holds.
                isSyncComplete -> R.string.progress_success_title
                else -> titleRes
            }

        /**
         * True while neither complete nor failed, so an in-progress state at progressStep 3 also
         * counts as idle.
         */
        val isIdle: Boolean
            get() = !isSyncComplete && !isError
    }
}
