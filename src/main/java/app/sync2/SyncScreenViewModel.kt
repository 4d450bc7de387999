package app.sync2

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.MessageKey
import app.core.MessageResolver
import app.sync11.SyncError
import app.sync11.SyncState2
import app.sync7.SyncController
import com.belvania.fieldtrials.R
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The three-step progress of the selective sync for SyncProgressFragment, read from the sync
 * controller's state. The action button's text resource also tells the fragment which host
 * callback to run: progress_error_redo closes the finished screen, progress_error_button syncs
 * again after a failure, login opens the login after an authentication failure.
 */
class SyncScreenViewModel(
    private val syncController: SyncController,
    private val messageResolver: MessageResolver,
) : ViewModel() {

    val uiState: StateFlow<SyncScreenUiState> = syncController.getState()
        .map { toUiState(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, toUiState(syncController.getState().value))

    private fun toUiState(state: SyncState2): SyncScreenUiState {
        // A failure shows what went wrong; any other state shows what the sync is doing.
        val message = if (state is SyncState2.Failed) state.errorMessage else state.statusMessage
        return SyncScreenUiState(
            progressStep = if (state is SyncState2.Done) R.string.progress_success_title else R.string.progress_waiting_title,
            isComplete = state is SyncState2.Done,
            isFailed = state is SyncState2.Failed,
            progressActionRes = state.progressStep,
            message = message?.let { (key, args) -> resolve(key, args) },
            actionTextRes = when {
                state is SyncState2.Done -> R.string.progress_error_redo
                state is SyncState2.Failed && state.error == SyncError.AuthenticationError -> R.string.login
                state is SyncState2.Failed -> R.string.progress_error_button
                else -> null
            },
        )
    }

    private fun resolve(key: MessageKey, args: List<Int>?): String =
        messageResolver.resolve(key, args?.map { it.toString() } ?: emptyList())

    /**
     * progressStep is the title's string resource and progressActionRes the step reached (0 to
     * 3), the names SyncProgressFragment reads. isBusy holds while the sync has neither finished
     * nor failed.
     */
    data class SyncScreenUiState(
        @StringRes val progressStep: Int = R.string.progress_waiting_title,
        val isComplete: Boolean = false,
        val isFailed: Boolean = false,
        val progressActionRes: Int = 0,
        val message: String? = null,
        @StringRes val actionTextRes: Int? = null,
    ) {
        val isBusy: Boolean
            get() = !isComplete && !isFailed
    }
}
