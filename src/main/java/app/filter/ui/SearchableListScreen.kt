/*
 * Draws a filter screen made of a search field, a list that shows the current selection first and
 * then every candidate item, and a save button. All state is held by the caller: the search text,
 * the selection and both lists come in as parameters, and this code only reports text edits, taps,
 * back, reset and save through callbacks. Selection is matched by id, so a row in searchableItems
 * counts as selected when any selected pair has the same id. SelectableItem draws each row and
 * marks selected rows with primary-coloured bold text and a check mark.
 */
package app.filter.ui

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.trial4.IdValuePair
import com.belvania.fieldtrials.R
import fieldtrials.ui.components.SaveButton

/**
 * Shared template for searchable, multi-select filter screens.
 *
 * @param titleRes String resource for the page title; also selects the search placeholder
 * @param sectionHeaderRes String resource for the "all items" section header
 * @param filtersEnabled Whether filters are active, passed to the top bar
 * @param searchTerm Current search text
 * @param onSearchTermChanged Called when the search field changes
 * @param selectedItems Currently selected filter items (shown at top of list)
 * @param searchableItems Items listed under the section header
 * @param onItemSelected Called when a list item is tapped
 * @param onGoBack Called on back press
 * @param onReset Called when the reset action is triggered
 * @param onSave Called when the save button is pressed
 */
@Composable
fun SearchableListScreen(
    @StringRes titleRes: Int,
    @StringRes sectionHeaderRes: Int,
    filtersEnabled: Boolean,
    searchTerm: String,
    onSearchTermChanged: (String) -> Unit,
    selectedItems: List<IdValuePair>,
    searchableItems: List<IdValuePair>,
    onItemSelected: (IdValuePair) -> Unit,
    onGoBack: () -> Unit,
    onReset: () -> Unit,
    onSave: () -> Unit,
) {
    // The set is rebuilt on each recomposition so that each row below checks membership in
    // constant time instead of scanning selectedItems. Matching uses only the id, so a pair with a
    // matching id but a different value still shows as selected.
    val selectedIds = selectedItems.map { it.id }.toSet()

    // The placeholder is picked by comparing the title resource id. Any title not listed here gets
    // an empty placeholder, so a new screen shows no hint until it has its own branch.
    val searchPlaceholder = when (titleRes) {
        R.string.applist_title -> stringResource(R.string.applist_searchapps)
        R.string.cc_title -> stringResource(R.string.cc_country_filter_searchcountries)
        R.string.asn_title -> stringResource(R.string.asn_filter_searchasns)
        R.string.endpointconnection_title -> stringResource(R.string.endpointconnection_filter_search)
        R.string.connectiondirection_title -> stringResource(R.string.connectiondirection_filter_searchconnections)
        R.string.consumer_apps_title -> stringResource(R.string.consumer_apps_search)
        else -> ""
    }

    // System back calls the same onGoBack as the top bar. It does not call onSave, so leaving this
    // way saves nothing unless the caller does so itself.
    BackHandler(onBack = onGoBack)

    Scaffold(
        topBar = {
            FilterTopBar(
                title = stringResource(titleRes),
                enabled = filtersEnabled,
                onGoBack = onGoBack,
                onReset = onReset,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.surfaceContainer),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The field is controlled, so it only ever shows searchTerm. Typed text appears only
            // once the caller passes the new value back in through onSearchTermChanged.
            TextField(
                value = searchTerm,
                onValueChange = onSearchTermChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                label = null,
                placeholder = {
                    Text(
                        text = searchPlaceholder,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                    )
                },
                singleLine = true,
                shape = RectangleShape,
            )

            // The weight gives the list all the height left between the search field and the save
            // button, so the button stays on screen however many items there are.
            LazyColumn(
                modifier = Modifier
                    .weight(1.0f)
                    .padding(horizontal = 8.dp),
            ) {
                // The whole selected block is skipped when nothing is selected, so no zero-count
                // header appears. An item that is both selected and in searchableItems shows
                // twice: once here and again below, with a check mark both times.
                if (selectedItems.isNotEmpty()) {
                    item {
                        // The count is built from the list size and then uppercased. For example,
                        // three selected items give "3 SELECTED".
                        Text(
                            text = "${selectedItems.size} selected".uppercase(),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )

                        Spacer(Modifier.height(16.dp))
                    }
                    // Every row in this block is drawn as selected. A tap passes the item to
                    // onItemSelected, and whether that removes it from the selection is left to
                    // the caller.
                    items(selectedItems) { item ->
                        SelectableItem(
                            text = item.value,
                            isSelected = true,
                            onClick = { onItemSelected(item) },
                        )
                    }
                }

                // This header is always emitted, even when searchableItems is empty, for example
                // when the search matches nothing.
                item {
                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = stringResource(sectionHeaderRes).uppercase(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )

                    Spacer(Modifier.height(16.dp))
                }
                // Each row takes its check state from the id set built at the top, so it stays in
                // step with the block above.
                items(searchableItems) { item ->
                    SelectableItem(
                        text = item.value,
                        isSelected = selectedIds.contains(item.id),
                        onClick = { onItemSelected(item) },
                    )
                }
            }

            SaveButton(
                label = stringResource(R.string.title_save),
                onClick = onSave,
            )
        }
    }
}

/**
 * Full-width clickable row with a check mark when selected, followed by a divider.
 */
@Composable
private fun SelectableItem(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The click modifier sits on the Surface, so the whole full-width row is the tap target, not
    // just the text.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = true,
                onClick = onClick,
            ),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Normal
                    },
                )

                // The weighted spacer takes up the free width and pushes the check icon to the
                // trailing edge.
                Spacer(Modifier.weight(1.0f))

                // Unselected rows leave out the icon entirely and do not reserve space for it.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.padding(4.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            // The divider sits inside the column below the row, so every item is followed by one,
            // including the last.
            HorizontalDivider()
        }
    }
}
