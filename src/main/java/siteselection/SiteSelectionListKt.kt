/*
 * Renders a scrollable list of visit rows grouped under header rows, with a copy of the nearest
 * header drawn over the top of the list as the user scrolls. SiteSelectionList reads the row
 * models from the view model's state flow and sends header rows to HeaderItem and the other rows
 * to ItemRow. Each click becomes a presenter call carrying that row's position in the list. A
 * LaunchedEffect watches the first visible index and stores which header to pin, and both the
 * overlay and the list read that one state. composeSiteSelectionList is the entry point for a
 * ComposeView host and wraps the list in MaterialTheme.
 */
@file:JvmName("SiteSelectionListKt")

package siteselection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.siteselection.DataCollectionStatus
import components.CounterBadge
import fields.UiField
import app.trial4.RowType
import app.visits.SiteSelectionUiModel
import app.visits.VisitListModel

/**
 * Every position passed to the presenter, canDuplicate or canDelete is an index into the full
 * uiState list, so header rows are counted too.
 */
@Composable
fun SiteSelectionList(viewModel: VisitListModel, presenter: SiteSelectionPresenter) {
    val uiState = viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // Null when no header lies at or above the first visible row, and null hides the overlay.
    val headerPinned = remember { mutableStateOf<Pair<Int, SiteSelectionUiModel>?>(null) }

    // Tracks the last header at or above the first visible row.
    LaunchedEffect(listState, uiState.value) {
        // snapshotFlow emits only when the first visible index takes a new value; because the
        // effect is keyed on the list contents, a new list restarts it and the pinned header is
        // recomputed against the new rows.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
            val booleans = uiState.value.take(index + 1)
            // Example: rows [header, visit, visit, header, visit] with first visible index 4 scan
            // all five rows and pick the header at 3; at index 2 only three rows are scanned and
            // the header at 0 wins. At index 0 with a non-header first row, or with an empty list,
            // nothing matches and the result is null.
            val lastOrNull = booleans.lastOrNull { it.type == RowType.HEADER }

            // The pair stores the list index of the header that was found together with that
            // header; both pinned-header callbacks pass that stored index.
            val headerIndex = booleans.indexOfLast { it.type == RowType.HEADER }
            headerPinned.value = lastOrNull?.let { header ->
                Pair(headerIndex, header)
            }
        }
    }
    // The overlay and the list share this Box; zIndex 1 on the header row keeps it drawn over the
    // top of the LazyColumn even though the list is declared after it.
    Box(modifier = Modifier.fillMaxSize()) {
        headerPinned.value?.let { header ->
            HeaderItem(
                modifier = Modifier.zIndex(1f),
                title = header.second.title,
                isChecked = header.second.hasLocation,
                isExpanded = header.second.isExpanded,
                showExpand = viewModel.isCollapsible,

                onMapClick = { presenter.centerOnVisit(header.first) },
                onClick = { presenter.onVisitClicked(header.first) },
            )
        }

        // rememberNestedScrollInteropConnection passes this list's scroll deltas to the enclosing
        // Android view hierarchy, so a View-based scrolling parent can react when the list is
        // hosted in a ComposeView.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(rememberNestedScrollInteropConnection()),
            state = listState
        ) {
            // No key is given, so rows are identified by position and any state remembered inside
            // a row stays with that position when the list changes.
            itemsIndexed(
                uiState.value
            ) { index, item ->
                if (item.type == RowType.HEADER) {
                    HeaderItem(
                        title = item.title,
                        isChecked = item.hasLocation,
                        isExpanded = item.isExpanded,
                        showExpand = viewModel.isCollapsible,

                        onMapClick = { presenter.centerOnVisit(index) },
                        onClick = { presenter.onVisitClicked(index) },
                    )
                } else {
                    // Each collectAsState collects while this row is in composition, and a change
                    // in any of these flows recomposes only this row.
                    val counter by item.counts.collectAsState()
                    val isComplete by item.isMarkedCompleted.collectAsState()
                    val status by item.status.collectAsState()
                    val canMarkComplete by item.canMarkCompletion.collectAsState()
                    val dataCollectionStatus by item.dataCollectionStatus.collectAsState()

                    // canDuplicate and canDelete are queried again on every recomposition of the
                    // row, not cached.
                    ItemRow(
                        title = item.title,
                        subtitle = item.subtitle,
                        status = status,
                        counter = counter,
                        dataCollectionStatus = dataCollectionStatus,
                        isEditable = item.isOptionsEnabled,
                        isComplete = isComplete,
                        showDuplicate = viewModel.canDuplicate(index),
                        canDelete = viewModel.canDelete(index),
                        canMarkComplete = canMarkComplete,

                        onItemClick = { presenter.onVisitClicked(index) },
                        onDuplicateClick = { presenter.duplicateVisit(index) },
                        onDeleteClick = { presenter.onDeleteClicked(index) },
                        onMarkCompleteClick = { presenter.markVisitCompleted(index) },
                        onMarkIncompleteClick = { presenter.markVisitNotCompleted(index) },
                    )
                }
            }
        }
    }
}


/**
 * Draws one header row followed by a divider. onClick covers the whole row, while onMapClick is
 * tied to the map icon alone, which appears only when isChecked is true.
 */
@Composable
fun HeaderItem(
    modifier: Modifier = Modifier,
    title: String,

    isChecked: Boolean,
    isExpanded: Boolean,

    showExpand: Boolean,
    onMapClick: () -> Unit,

    onClick: () -> Unit,

) {
    // background comes before padding, so the header colour also fills the 16dp and 12dp padding,
    // and the whole padded row takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(colorResource(id = R.color.header_background))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge)

        if (isChecked) {
            // size comes before clickable and padding, so the whole 24dp square responds to the
            // tap and the 8dp start padding only shrinks the drawn image inside it.
            Icon(
                painterResource(id = R.drawable.edit_location),
                contentDescription = "Map Icon",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onMapClick() }
                    .padding(start = 8.dp),
                tint = Color.LightGray
            )
        }
        // Only the arrow image changes with isExpanded. This icon has no click handler of its own,
        // so taps on it reach the row's onClick.
        if (showExpand) {
            Icon(
                painter = if (isExpanded) painterResource(id = R.drawable.arrow_drop_down)
                else painterResource(id = R.drawable.arrow_drop_up),
                contentDescription = "Expand/Collapse",
                modifier = Modifier
                    .size(24.dp)
                    .padding(start = 8.dp)
            )
        }
    }
    // The divider is a sibling after the Row, so the caller's modifier, including the pinned
    // copy's zIndex, applies to the Row only.
    HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = Color.DarkGray)
}

/**
 * Renders one visit row with a title and a counter badge tinted by collection status, a subtitle
 * and status text, and an options menu whose entries depend on the flags passed in. Each menu
 * entry runs its callback and then closes the menu.
 */
@Composable
fun ItemRow(
    title: String,
    subtitle: String?,
    status: UiField<String>,
    counter: UiField<Int>,
    dataCollectionStatus: UiField<DataCollectionStatus>,
    isEditable: Boolean,
    isComplete: UiField<Boolean>,
    showDuplicate: Boolean,
    canDelete: Boolean,
    canMarkComplete: UiField<Boolean>,

    onItemClick: () -> Unit,
    onDuplicateClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onMarkCompleteClick: () -> Unit,
    onMarkIncompleteClick: () -> Unit
) {
    // Menu open state belongs to this row and is reset only by a menu choice or a dismiss request.
    var menuExpanded by remember { mutableStateOf(false) }

    // A null value gets the same colour as NONE; the when has to stay exhaustive over every enum
    // value plus null.
    val statusColor = when (dataCollectionStatus.value) {
        DataCollectionStatus.DONE -> colorResource(id = R.color.done)
        DataCollectionStatus.IN_PROGRESS -> colorResource(id = R.color.in_progress)
        DataCollectionStatus.FUTURE -> colorResource(id = R.color.future)
        DataCollectionStatus.LATE -> colorResource(id = R.color.late)
        DataCollectionStatus.NONE -> colorResource(id = R.color.status_none)
        null -> colorResource(id = R.color.status_none)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        Column(
            modifier = Modifier.weight(1f)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                // The title's weight is measured after the badge, so a long title ellipsizes and
                // the badge is never pushed out of the row.
                CounterBadge(counter = counter, color = statusColor)
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null subtitle becomes an empty string; its weight still fills the width, so
                // the status text stays at the right edge.
                Text(
                    text = subtitle ?: "",
                    modifier = Modifier.weight(1f),
                    color = Color.DarkGray,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
                // Only a value of exactly true turns the status green; false and null both use the
                // hint colour.
                Text(
                    text = status.value ?: "",
                    color = if (isComplete.value == true) colorResource(id = R.color.green)
                    else colorResource(id = R.color.hint_text),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Box {
            // When isEditable is false the button ignores taps, so the menu cannot open for this
            // row.
            IconButton(onClick = { menuExpanded = true }, enabled = isEditable) {
                Icon(
                    painter = androidx.compose.ui.res.painterResource(
                        id = R.drawable.arrow_drop_down),
                    contentDescription = "Options"
                )
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // Duplicate and Delete appear independently of each other. If neither they nor the
                // completion entries qualify, the menu opens with no entries.
                if (showDuplicate) {
                    DropdownMenuItem(
                        text = { Text("Duplicate") },
                        onClick = {
                            onDuplicateClick()
                            menuExpanded = false
                        }
                    )
                }

                if (canDelete) {
                    DropdownMenuItem(
                        text = { Text("Delete") },
                        onClick = {
                            onDeleteClick()
                            menuExpanded = false
                        }
                    )
                }

                // Completion entries need canMarkComplete to be exactly true and isComplete to be
                // visible; a null or false in canMarkComplete hides them both.
                if (canMarkComplete.value == true) {
                    if (isComplete.isVisible) {
                        // A null completion value counts as incomplete, so the menu offers Mark
                        // complete.
                        if (isComplete.value != true) {
                            DropdownMenuItem(
                                text = { Text("Mark complete") },
                                onClick = {
                                    onMarkCompleteClick()
                                    menuExpanded = false
                                }
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text("Mark incomplete") },
                                onClick = {
                                    onMarkIncompleteClick()
                                    menuExpanded = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = Color.DarkGray)
}

// For hosting in a ComposeView.
fun composeSiteSelectionList(composeView: ComposeView, viewModel: VisitListModel, presenter: SiteSelectionPresenter) {
    // The list is wrapped in MaterialTheme so the typography that the rows read from MaterialTheme
    // comes from a theme set inside this view.
    composeView.setContent {
        MaterialTheme {
            SiteSelectionList(viewModel, presenter)
        }
    }
}
