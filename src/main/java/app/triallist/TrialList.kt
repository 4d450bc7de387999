/*
 * Shows trial items as a lazily built column, or a fixed empty-list message when there are none.
 * TrialList reads the haptic feedback service from the composition and passes it, the click
 * callbacks and the selection flags to addTrialItems. addTrialItems adds one row and one divider
 * per item to the LazyColumn scope. Each row collects the item's two optional measurement state
 * flows into Compose state, so a new value recomposes only that row. Clicks and long presses
 * report the tapped item to the caller, and checkbox changes also report the new checked value.
 */
package app.triallist

import com.belvania.fieldtrials.R
import app.chart.DataState
import app.trials.TrialListViewModel.TrialItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import fieldtrials.ui.components.EmptyListMessage

@Composable
fun TrialList(
    trials: List<TrialItem>,
    isSelectionMode: Boolean,
    isSyncVisible: Boolean,
    onItemClick: (TrialItem) -> Unit,
    onItemLongClick: (TrialItem) -> Unit,
    onSyncEnabledChange: (TrialItem, Boolean) -> Unit
) {
    // An empty list shows only the message, so no LazyColumn is built and the haptic service is
    // never read.
    if (trials.isEmpty()) {
        EmptyListMessage(R.string.empty_trial_list)
    } else {
        // CompositionLocals can only be read in composable code, and addTrialItems is a plain
        // function, so the service is read here and passed in.
        val hapticFeedback = LocalHapticFeedback.current
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            addTrialItems(trials, hapticFeedback, onItemLongClick, onItemClick, isSelectionMode, isSyncVisible, onSyncEnabledChange, this)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
private fun addTrialItems(
    trials: List<TrialItem>,
    hapticFeedback: HapticFeedback,
    onItemLongClick: (TrialItem) -> Unit,
    onItemClick: (TrialItem) -> Unit,
    isSelectionMode: Boolean,
    isSyncVisible: Boolean,
    onSyncEnabledChange: (TrialItem, Boolean) -> Unit,
    lazyList: LazyListScope
) {
    // Rows are identified by index only, so when the list changes they are matched by position;
    // the contentType lambda always returns null, so every row has the same type.
    lazyList.items(
        count = trials.size,
        contentType = {
            trials[it]
            null
        }
    ) { index ->
        val trialItem = trials[index]
        // Items without a measurement flow show an error state instead
        val activeMeasurementsState =
            trialItem.takenMeasurements?.collectAsState()
                ?: remember {
                    // remember keeps one error state for this row across recompositions instead of
                    // creating a new one each time.
                    mutableStateOf<DataState<Int>>(
                        DataState.DataStateError(Exception("No data available"))
                    )
                }
        // The total uses the same fallback on its own, so a row can show a count while its total
        // is an error.
        val totalMeasurementsState =
            trialItem.totalMeasurements?.collectAsState()
                ?: remember {
                    mutableStateOf<DataState<Int>>(
                        DataState.DataStateError(Exception("No data available"))
                    )
                }

        // A long press plays the long-press haptic first and then reports the item; a plain tap
        // only reports it.
        val clickableModifier = Modifier.combinedClickable(
            onLongClick = {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                onItemLongClick(trialItem)
            },
            onClick = {
                onItemClick(trialItem)
            }
        )
        // The checkbox shows only when both flags are true, so selection mode on with sync hidden
        // gives no checkbox. The change lambda captures this row's item, so trialListItem only has
        // to pass the Boolean.
        trialListItem(
            modifier = clickableModifier,
            trialName = trialItem.title,
            crop = trialItem.crop,
            objective = trialItem.objective,
            position = trialItem.description,
            count = takenMeasurementsValue(activeMeasurementsState),
            expected = totalMeasurementsValue(totalMeasurementsState),
            synced = trialItem.plantingDate,
            needUpload = trialItem.isTrialSynced,
            showSyncCheckbox = isSelectionMode && isSyncVisible,
            syncEnabled = trialItem.isSyncEnabled,
            isLoading = trialItem.isDisabled,
            onSyncEnabledChange = { newValue -> onSyncEnabledChange(trialItem, newValue) },
            isActive = trialItem.isHighlighted
        )
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}

/**
 * Reading value inside the item's composable content subscribes this row to the state, so a new
 * value recomposes it.
 */
private fun takenMeasurementsValue(state: State<DataState<Int>>): DataState<Int> = state.value

/**
 * Both helpers return the current DataState as it is, success or error, without unwrapping it.
 */
private fun totalMeasurementsValue(state: State<DataState<Int>>): DataState<Int> = state.value
