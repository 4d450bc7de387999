/*
 * Renders observation groups in Compose, each paired with two StateFlows of DataState, and lets
 * view-based code host them. bindContent installs GroupList into a ComposeView, and GroupList
 * either shows a centered placeholder message or hands the list and onItemClick to
 * TrialDatasetListView.
 */
package siteselection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import app.chart.DataState
import app.chart.ObservationGroup
import com.belvania.fieldtrials.R
import kotlinx.coroutines.flow.StateFlow

fun bindContent(
    composeView: ComposeView,
    data: List<Pair<ObservationGroup, Pair<StateFlow<DataState<*>>, StateFlow<DataState<*>>>>>,
    onItemClick: (ObservationGroup) -> Unit
){
    // Calling setContent again replaces the earlier composition, so rebinding with a new list
    // swaps the whole content.
    composeView.setContent {
        GroupList(groups = data,onItemClick = onItemClick)
    }
}


@Composable
fun GroupList(
    groups: List<Pair<ObservationGroup, Pair<StateFlow<DataState<*>>, StateFlow<DataState<*>>>>>,
    onItemClick: (ObservationGroup) -> Unit,
    modifier: Modifier = Modifier
){
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // An empty list shows the no-site message; its own align modifier centers it and overrides
        // the Box's TopStart alignment, which only governs the list branch.
        if (groups.isEmpty()) {
            Text(
                text = stringResource(id = R.string.no_site_submitted_yet),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            TrialDatasetListView(groups, onItemClick)
        }
    }
}
