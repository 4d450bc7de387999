/*
 * Renders the visit list screen from a Koin-provided view model whose uiState flow is collected
 * with lifecycle awareness. Each resume reloads data, and keyed effects react to state changes:
 * scrolling to a requested position, passing a site location to the caller and then clearing it,
 * and syncing the unscheduled section's flag with whether scheduled visits exist. While loading,
 * only a spinner shows. Otherwise the unscheduled section sits above either the scheduled list or
 * an empty message. Item clicks go to the caller's callbacks, and option selections go to the view
 * model.
 */
package visitlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.maps.model.LatLng
import fieldtrials.ui.components.EmptyListMessage
import fieldtrials.ui.components.LoadingIndicator
import org.koin.androidx.compose.koinViewModel
import app.visitlist.views.UnscheduledVisitsSection
import sections.VisitListContent
import app.visitlist.VisitListItem
import app.visitlist.VisitListViewModel
import com.belvania.fieldtrials.R

@Composable
fun VisitListScreen(
    onListItemClick: (VisitListItem) -> Unit,
    onListItemActionClick: (VisitListItem) -> Unit,
    onNavigateToSiteClick: (LatLng) -> Unit,
) {
    val visitListViewModel: VisitListViewModel = koinViewModel()
    val uiState = visitListViewModel.uiState.collectAsStateWithLifecycle()
    val visitListState = rememberLazyListState()
    // Kept with remember, not rememberSaveable, so it resets to false when the screen leaves
    // composition.
    var isUpdateLinksCollapsed by remember { mutableStateOf(false) }

    // Fires on every ON_RESUME, including the first, so the list reloads each time the screen
    // returns to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        visitListViewModel.loadVisitListData()
    }

    // Keyed on the position value, so it scrolls only when that value changes. A null position
    // does nothing.
    LaunchedEffect(uiState.value.scrollToPosition) {
        uiState.value.scrollToPosition?.let {
            visitListState.animateScrollToItem(it)
        }
    }

    // The effect reruns only when the target changes. clearNavigateTarget runs after the callback
    // so the view model is told the target was handled.
    LaunchedEffect(uiState.value.navigateToSite) {
        uiState.value.navigateToSite?.let {
            onNavigateToSiteClick(it)
            visitListViewModel.clearNavigateTarget()
        }
    }

    // Keyed on emptiness rather than the list itself, so it fires only when scheduled visits
    // switch between empty and non-empty, overriding any header toggle. For example, an empty list
    // sets the flag to true, and the unscheduled section then receives true as expanded.
    LaunchedEffect(uiState.value.scheduledVisits.isEmpty()) {
        isUpdateLinksCollapsed = uiState.value.scheduledVisits.isEmpty()
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        if (uiState.value.isLoading) {
            LoadingIndicator(modifier = Modifier.align(Alignment.Center))
        } else {
            // Column for the Unscheduled Visits and the main list
            Column {
                // Display Unscheduled Visits if any
                if (uiState.value.unscheduledVisits.isNotEmpty()) {
                    UnscheduledVisitsSection(
                        expanded = isUpdateLinksCollapsed,
                        visitsList = uiState.value.unscheduledVisits,
                        onHeaderClicked = { isUpdateLinksCollapsed = !isUpdateLinksCollapsed },
                        onClick = { onListItemClick(it) },
                        onListItemActionClick = { visit -> onListItemActionClick(visit) }
                    )
                }

                // Main visit list
                if (uiState.value.scheduledVisits.isNotEmpty()) {
                    VisitListContent(
                        visits = uiState.value.scheduledVisits,
                        onVisitItemClick = { onListItemClick(it) },
                        onVisitAction = { visit -> onListItemActionClick(visit) },
                        onOptionSelected = { option, visit ->
                            visitListViewModel.onItemAction(option, visit)
                        },
                        visitListState = visitListState
                    )
                } else {
                    // Shown whenever scheduled visits are empty, even when unscheduled visits are
                    // listed above it.
                    EmptyListMessage(R.string.visit_list_no_visits_found)
                }
            }
        }
    }
}
