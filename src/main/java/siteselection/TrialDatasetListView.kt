/*
 * Renders a scrollable list of observation groups, each row showing the group's name, plot count
 * and planted area, plus a badge comparing taken to expected measurements. TrialDatasetListView
 * unpacks each group's pair of measurement flows, builds the text labels and passes them to
 * TrialDatasetListItem. That item collects both flows, so the badge redraws as new DataState
 * values arrive. A tap on a row hands its ObservationGroup back through onItemClick.
 */
package siteselection

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chart.DataState
import app.chart.ObservationGroup
import app.triallist.missingMeasurementsBadgeFromCounts
import com.belvania.fieldtrials.R
import kotlinx.coroutines.flow.StateFlow

/**
 * Lays out one tappable row: three stacked text lines take the width the badge leaves, and a
 * full-width divider follows; both flows are collected as Compose state, so the item recomposes
 * when either one emits.
 */
@Composable
fun TrialDatasetListItem(title: String,
                         subtitle: String,
                         totalPlantedAreaLabel: String,
                         totalMeasurements: StateFlow<DataState<*>>,
                         takenMeasurements: StateFlow<DataState<*>>,
                         onClick: () -> Unit) {
    // collect
    val totalMeasuredValues by totalMeasurements.collectAsState()
    val measuredValues by takenMeasurements.collectAsState()
    // The whole block, divider included, triggers onClick, but the 8 dp vertical padding lies
    // outside the clickable area because padding comes before clickable in the modifier chain.
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 8.dp)
        .clickable {
            // on site selected
            onClick()
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // view
            Column(modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = title, style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp))
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = subtitle,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp))
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = totalPlantedAreaLabel,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp))
            }
            // Taken measurements are passed as the count and total measurements as the expected
            // value; isLoading is always false here.
            missingMeasurementsBadgeFromCounts(
                count = measuredValues,
                expected = totalMeasuredValues,
                isLoading = false
            )
        }
        HorizontalDivider(modifier = Modifier
            .fillMaxWidth(),
            thickness = 1.dp,
            color = Color.LightGray
        )
    }
}

/**
 * Each element pairs a group with its (taken, total) measurement flows in that order, which the
 * item call below maps to takenMeasurements and totalMeasurements.
 */
@Composable
fun TrialDatasetListView(groups: List<Pair<ObservationGroup, Pair<StateFlow<DataState<*>>, StateFlow<DataState<*>>>>>,
                         onItemClick: (ObservationGroup) -> Unit) {
    LazyColumn(
        modifier = Modifier.nestedScroll(rememberNestedScrollInteropConnection())
    ) {
        this.items(
            key = {
                groups[it].first.id
            },
            count = groups.size,
            contentType = {
                null
            }
        ) { index ->
            groups[index].let { pair ->
                val observationGroup = pair.first
                val measuredValues = pair.second
                // A plot count of zero or below uses the fixed label; otherwise the count is
                // formatted in, so 12 plots uses tlist_item_plots_label with 12.
                val subtitle = if (observationGroup.plotsCount <=0) {
                    stringResource(R.string.tlist_item_00_label)
                } else {
                    stringResource(R.string.tlist_item_plots_label, observationGroup.plotsCount)
                }
                TrialDatasetListItem(
                    title = observationGroup.name,
                    subtitle = subtitle,
                    totalPlantedAreaLabel = observationGroup.totalPlantedArea?.let { totalPlantedArea ->
                        stringResource(R.string.tlist_item_total_planted, totalPlantedArea.toDouble())
                    } ?: "",
                    totalMeasurements = measuredValues.second,
                    takenMeasurements = measuredValues.first,
                    onClick = {
                        onItemClick(observationGroup)
                    }
                )
            }
        }
    }
}
