/*
 * Renders a scrollable filter summary screen with a top bar, a block of toggles and a two-way
 * segmented choice, six tappable category sections listing the selected values, and a bottom
 * button. Every value comes in as a parameter and every user action goes out through a callback,
 * so this code keeps no filter state beyond the scroll position. The segmented row's selection
 * therefore changes only when the caller passes a new highlightFiltered. FilterSummaryScreen
 * composes FilterHighlightSelection and FilterSection, and each FilterSection shows a CountBadge
 * with the number of its values.
 */
package app.ui.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvania.fieldtrials.R
import app.filter.ui.FilterTopBar
import fieldtrials.ui.components.SaveButton
import fieldtrials.ui.components.ToggleSwitch

/**
 * Draws the count as bold text on a small rounded tinted background. For zero or a negative count
 * nothing is emitted, so a category with no selections shows only its title. For example, a count
 * of 3 shows "3".
 */
@Composable
private fun CountBadge(count: Int) {
    if (count > 0) {
        Text(
            count.toString(),
            modifier = Modifier
                .background(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(start = 2.dp, end = 2.dp),
            style = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterHighlightSelection(
    showSyncedOnlyOption: Boolean,
    showSyncedOnly: Boolean,
    hideChecked: Boolean,
    highlightFiltered: Boolean,
    onShowSyncedOnlyChecked: (Boolean) -> Unit,
    onHideChecked: (Boolean) -> Unit,
    onHighlightFiltered: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .padding(vertical = 16.dp, horizontal = 8.dp),
    ) {
        // When showSyncedOnlyOption is false the toggle is left out of composition, so
        // showSyncedOnly and its callback go unused.
        if (showSyncedOnlyOption) {
            ToggleSwitch(
                checked = showSyncedOnly,
                label = stringResource(R.string.show_synced_only),
                onCheckedChange = onShowSyncedOnlyChecked
            )
        }
        ToggleSwitch(
            checked = hideChecked,
            label = stringResource(R.string.hide_checked),
            onCheckedChange = onHideChecked
        )
        // Segment 0 ("All") is selected when highlightFiltered is false, and segment 1
        // ("Highlight") is selected when it is true, so exactly one segment is always selected. A
        // tap reports the flag value of the tapped segment even if that segment is already
        // selected. For example, tapping "All" calls onHighlightFiltered(false).
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            val options = listOf("All", "Highlight")
            options.forEachIndexed { index, label ->
                SegmentedButton(
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                    onClick = {
                        when (index) {
                            0 -> onHighlightFiltered(false)
                            else -> onHighlightFiltered(true)
                        }
                    },
                    selected = if (index == 0) !highlightFiltered else highlightFiltered,
                    label = { Text(label) }
                )
            }
        }
    }
}

/**
 * One clickable row per filter category, showing the uppercased title with a count badge, the
 * values joined by ", " beneath it, and a trailing arrow. A tap anywhere on the Surface calls
 * onClick. For example, items ["Wheat", "Maize"] give the badge "2" and the line "Wheat, Maize".
 */
@Composable
private fun FilterSection(
    modifier: Modifier = Modifier,
    title: String,
    items: List<String>,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.padding(vertical = 16.dp, horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) makes this column take all the width left over after the arrow icon.
            // Long value lists are then cut off instead of pushing the icon out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row {
                    Text(
                        text = title.uppercase(),
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The badge is driven by the list size rather than the joined text, so it
                    // still shows the full count when the value line is truncated.
                    CountBadge(items.size)
                }
                // Selected values on a single line, cut off with an ellipsis
                if (items.isNotEmpty()) {
                    Text(
                        text = items.joinToString(", "),
                        modifier = Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    )
                }
            }
            // A null contentDescription marks the arrow as decorative; the row's click is its only
            // action.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null
            )
        }
    }
}

/**
 * Public entry point for the summary screen. The caller owns all state and must supply the six
 * selected-value lists along with one callback per section, toggle and button.
 */
@Composable
fun FilterSummaryScreen(
    enabled: Boolean,
    showSyncedOnlyOption: Boolean,
    showSyncedOnly: Boolean,
    hideChecked: Boolean,
    highlightFiltered: Boolean,
    selectedTrials: List<String>,
    selectedVisits: List<String>,
    selectedCrops: List<String>,
    selectedSites: List<String>,
    selectedPartners: List<String>,
    selectedCustomers: List<String>,
    onTrialsClicked : () -> Unit,
    onShowSyncedOnlyChecked: (Boolean) -> Unit,
    onHideChecked: (Boolean) -> Unit,
    onHighlightFiltered: (Boolean) -> Unit,
    onVisitsClicked : () -> Unit,
    onCropsClicked : () -> Unit,
    onSitesClicked : () -> Unit,
    onPartnersClicked : () -> Unit,
    onCustomersClicked : () -> Unit,
    onGoBack: () -> Unit,
    onShowClicked: () -> Unit,
    onReset : () -> Unit
) {
    // The enabled flag is passed only to FilterTopBar; the toggles, sections and show button here
    // do not read it.
    Scaffold(
        topBar = {
            FilterTopBar(
                title = stringResource(R.string.label_summary),
                enabled = enabled,
                onGoBack = onGoBack,
                onReset = onReset
            )
        },
        content = { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .background(MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {

                // Arguments are positional and must match FilterHighlightSelection's parameter
                // order. Several Boolean values and several (Boolean) -> Unit callbacks share a
                // type, so a swapped pair would still compile.
                FilterHighlightSelection(
                    showSyncedOnlyOption,
                    showSyncedOnly,
                    hideChecked,
                    highlightFiltered,
                    onShowSyncedOnlyChecked,
                    onHideChecked,
                    onHighlightFiltered
                )

                // The six sections follow a fixed order: trial, visit, crop, site, partner,
                // customer. Each takes its title from a string resource, which FilterSection shows
                // in upper case.
                FilterSection(
                    title = stringResource(R.string.heading_trial),
                    items = selectedTrials,
                    onClick = onTrialsClicked
                )

                FilterSection(
                    title = stringResource(R.string.heading_visit),
                    items = selectedVisits,
                    onClick = onVisitsClicked
                )

                FilterSection(
                    title = stringResource(R.string.heading_crop),
                    items = selectedCrops,
                    onClick = onCropsClicked
                )

                FilterSection(
                    title = stringResource(R.string.heading_site),
                    items = selectedSites,
                    onClick = onSitesClicked
                )

                FilterSection(
                    title = stringResource(R.string.heading_partner),
                    items = selectedPartners,
                    onClick = onPartnersClicked
                )

                FilterSection(
                    title = stringResource(R.string.heading_customer),
                    items = selectedCustomers,
                    onClick = onCustomersClicked
                )

                // Pushes the button to the bottom of the screen
                Spacer(modifier = Modifier.weight(1f))

                // The button labelled with button_show only forwards the tap to onShowClicked;
                // nothing is applied or stored by this screen.
                SaveButton(
                    label = stringResource(R.string.button_show),
                    onClick = onShowClicked
                )
            }
        }
    )
}
