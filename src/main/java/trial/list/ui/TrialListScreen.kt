/*
 * Shows the trial list from a Koin-provided view model, or a centred loading indicator while
 * `state.isLoading` is true. Each item click is routed by its `clickAction`: it opens details,
 * toggles that trial's sync flag, or raises one of two warning dialogs whose confirm button calls
 * `onSyncClicked`. Lifecycle effects switch on sync selection mode at ON_CREATE and call
 * `refresh()` at every ON_RESUME. A screen-view analytics event is sent once each time the screen
 * enters composition.
 */
package trial.list.ui

import analytics.AnalyticEvent
import analytics.ScreenName
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.trials.TrialListViewModel
import app.trials.TrialListViewModel.TrialItem
import app.triallist.TrialList
import fieldtrials.ui.components.LoadingIndicator
import fieldtrials.ui.components.LocalAnalyticsEventSink
import com.belvania.fieldtrials.R
import org.koin.androidx.compose.koinViewModel

@Composable
@Suppress("LongMethod")
fun TrialListScreen(
    onTrialSelected: (Int) -> Unit,
    onSyncClicked: () -> Unit,
) {
    val analytics = LocalAnalyticsEventSink.current
    val context = LocalContext.current
    val viewModel = koinViewModel<TrialListViewModel>()
    // `collectAsStateWithLifecycle` collects `uiState` only while the lifecycle is at least
    // STARTED, so the screen redraws from the latest state after returning to the foreground.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // These flags use `remember`, not `rememberSaveable`, so an open dialog is lost on
    // configuration change.
    var showSyncWarning by remember { mutableStateOf(false) }
    var showDeleteWarning by remember { mutableStateOf(false) }

    // Every exit path clears the flag first, including tapping outside the dialog. The dialog
    // therefore closes before `onSyncClicked` runs.
    if (showSyncWarning) {
        AlertDialog(
            onDismissRequest = {
                showSyncWarning = false
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.padding(8.dp),
                    onClick = {
                        showSyncWarning = false
                        onSyncClicked()
                    },
                ) {
                    Text(context.getString(R.string.sync))
                }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.padding(8.dp),
                    onClick = {
                        showSyncWarning = false
                    },
                ) {
                    Text(context.getString(R.string.action_cancel))
                }
            },
            title = {
                Text(
                    context.getString(R.string.sync_empty_title),
                )
            },
            text = {
                Text(
                    context.getString(R.string.sync_empty_message),
                )
            },
        )
    }

    // This dialog has the same shape as the sync warning, and its confirm button also calls
    // `onSyncClicked`. Only the title and message strings differ.
    if (showDeleteWarning) {
        AlertDialog(
            onDismissRequest = { showDeleteWarning = false },
            confirmButton = {
                TextButton(
                    modifier = Modifier.padding(8.dp),
                    onClick = {
                        showDeleteWarning = false
                        onSyncClicked()
                    },
                ) {
                    Text(context.getString(R.string.sync))
                }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.padding(8.dp),
                    onClick = {
                        showDeleteWarning = false
                    },
                ) {
                    Text(context.getString(R.string.action_cancel))
                }
            },
            title = {
                Text(
                    context.getString(R.string.empty_title),
                )
            },
            text = {
                Text(
                    context.getString(R.string.empty_message),
                )
            },
        )
    }

    LifecycleEventEffect(Lifecycle.Event.ON_CREATE) {
        viewModel.toggleSyncSelectionMode(true)
    }

    // Runs on every resume, not just the first, so the list reloads after coming back from a
    // detail screen or a sync.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    // Keyed on `Unit`, so it fires once per entry into composition rather than on each
    // recomposition.
    LaunchedEffect(Unit) {
        analytics.trackEvent(AnalyticEvent.ScreenEvent(ScreenName.MAIN_TRIAL_LIST))
    }

    if (state.isLoading) {
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            LoadingIndicator(Modifier.align(Alignment.Center))
        }
    } else {
        // The view model decides each item's `clickAction`, so this lambda only dispatches and
        // holds no rules of its own.
        TrialList(
            trials = state.trials,
            isSelectionMode = state.isInSyncSelectionMode,
            isSyncVisible = state.isSelectiveSyncEnabled,
            onItemClick = { trialItem ->
                when (trialItem.clickAction) {
                    TrialItem.ClickAction.OPEN_DETAILS -> onTrialSelected(trialItem.id)

                    // Sends the negation of the current flag. For example, an item with
                    // `isSyncEnabled = false` results in `updateSyncEnabled(id, true)`.
                    TrialItem.ClickAction.SET_SYNC_ENABLED ->
                        viewModel.updateSyncEnabled(trialItem.id, !trialItem.isSyncEnabled)

                    TrialItem.ClickAction.WARN_SYNC_REQUIRED -> showSyncWarning = true

                    TrialItem.ClickAction.WARN_MARKED_FOR_DELETION -> showDeleteWarning = true

                    // `NONE` still consumes the click, so nothing else reacts to it.
                    TrialItem.ClickAction.NONE -> { /* no action */ }
                }
            },
            onItemLongClick = {
                if (state.isSelectiveSyncEnabled) viewModel.toggleSyncSelectionMode(true)
            },
            onSyncEnabledChange = { trialItem, enabled ->
                viewModel.updateSyncEnabled(trialItem.id, enabled)
            },
        )
    }
}
