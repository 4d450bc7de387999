package app.filter

import app.mainfilter.ReplayConfig
import app.trial4.IdValuePair
import q3.NetworkCallbackHolder

/**
 * Wraps the arguments in a ReplayConfig for navigation. Defaults match SearchListArgs:
 * multi-select enabled and uniqueId -1.
 */
fun NetworkCallbackHolder.navigateToSearch(
    title: Int,
    searchPlaceholder: Int,
    itemsListLabel: Int,
    selectedItems: List<IdValuePair>,
    searchableItems: List<IdValuePair>,
    allowMultiSelect: Boolean = true,
    uniqueId: Int = -1,
) {
    navigate(
        ReplayConfig(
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
