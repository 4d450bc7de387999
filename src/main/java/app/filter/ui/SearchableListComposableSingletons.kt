/*
 * Holds composable lambdas as singletons: a search icon, and a sample SearchableListScreen with
 * two fixed lists and no-op callbacks.
 */
package app.filter.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.R
import app.trial4.StringPairs

internal object SearchableListComposableSingletons {

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null
        )
    }

    /**
     * Item 2 appears on both sides under different ids, id2 and id3, and every handler does
     * nothing, so selections and search changes have no effect.
     */
    val previewContent: @Composable () -> Unit = {

        val leftValues = listOf(
            StringPairs.pairOf(first = "id", second = "Item 1"),
            StringPairs.pairOf(first = "id2", second = "Item 2"),
        )

        val rightValues = listOf(
            StringPairs.pairOf(first = "id3", second = "Item 2"),
            StringPairs.pairOf(first = "id4", second = "Item 3"),
        )

        SearchableListScreen(
            leftTitleResId = R.string.studies,
            rightTitleResId = R.string.mapping_filter_case_filters,
            enabled = true,
            searchPlaceholder = "Search",
            searchStatePredicate = { /* do nothing */ },
            leftValues = leftValues,
            rightValues = rightValues,
            onItemSelected = {},
            onSearchActive = {},
            onSearchInactive = {},
            onDismiss = {}
        )
    }
}
