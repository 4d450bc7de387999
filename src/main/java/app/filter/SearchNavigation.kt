/*
 * Builds a SearchListArgs from separate parameters and navigates to the search list screen by
 * wrapping it in a SearchListRoute. Callers then build neither type themselves.
 */
package app.filter

import androidx.navigation.NavController
import app.mainfilter.SearchListRoute
import app.trial4.IdValuePair

/**
 * Wraps the arguments in a SearchListRoute for navigation. Defaults match SearchListArgs:
 * multi-select enabled and uniqueId -1.
 */
fun NavController.navigateToSearch(
    title: Int,
    searchPlaceholder: Int,
    itemsListLabel: Int,
    selectedItems: List<IdValuePair>,
    searchableItems: List<IdValuePair>,
    allowMultiSelect: Boolean = true,
    uniqueId: Int = -1,
) {
    // Each call adds a destination. All seven parameters are passed on unchanged, so the two
    // defaults here must be kept in step with those in SearchListArgs.
    navigate(
        SearchListRoute(
            SearchListArgs(
                title = title,
                searchPlaceholder = searchPlaceholder,
                itemsListLabel = itemsListLabel,
                selectedItems = selectedItems,
                searchableItems = searchableItems,
                allowMultiSelect = allowMultiSelect,
                uniqueId = uniqueId,
            ),
        ),
    )
}
