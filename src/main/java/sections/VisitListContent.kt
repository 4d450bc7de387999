/*
 * Renders a lazily scrolled list with one row per visit. Each VisitListItem's fields are mapped
 * onto ScheduledVisitListItemView parameters, and the row's three callbacks go back to the caller
 * with that visit attached. The scroll position lives in the caller's LazyListState, so it
 * survives recomposition as long as the caller keeps that state.
 */
package sections

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import app.trial4.VisitListItem.VisitAction
import app.visitlist.VisitListItem
import app.visitlist.views.ScheduledVisitListItemView

/**
 * The main visit list of the visit tab: one ScheduledVisitListItemView row per visit, scrolled by
 * [visitListState]. Scheduled rows show the button that creates a visit (onVisitAction); rows of
 * actual visits show the options menu (onOptionSelected).
 */
@Composable
fun VisitListContent(
    visits: List<VisitListItem>,
    onVisitItemClick: (VisitListItem) -> Unit,
    onVisitAction: (VisitListItem) -> Unit,
    onOptionSelected: (VisitAction, VisitListItem) -> Unit,
    visitListState: LazyListState,
) {
    // The list state is hoisted, so the caller can scroll the list or restore its position; this
    // composable only passes it on.
    LazyColumn(state = visitListState) {
        // The index is ignored and no keys are given, so rows are identified by position, and
        // inserting a visit above shifts the remembered state of the rows below it.
        // measurementCount is a StateFlow collected inside each row, so a new count recomposes
        // only that row.
        itemsIndexed(visits) { _, visit ->
            ScheduledVisitListItemView(
                isActive = visit.isHighlighted,
                dateViewType = visit.dateViewType,
                dueDate = visit.dateBanner,
                isSelected = visit.isRepeated,
                date = visit.source,
                visitName = visit.titleText,
                trialName = visit.statusText,
                siteCount = visit.visitCount,
                siteNames = visit.visitLabels,
                countState = visit.countState,
                measurementCount = visit.measurementCount.collectAsState().value,
                showMenu = true,
                isMenuEnabled = visit.isEditable,
                visitOptions = visit.visitOptions,
                onClick = { onVisitItemClick(visit) },
                onSelectedClick = { onVisitAction(visit) },
                onOptionSelected = { option -> onOptionSelected(option, visit) }
            )
        }
    }
}
