/*
 * Serializable set of inputs for the search list screen: label resource ids, candidate and
 * preselected items, selection mode and an id.
 */
package app.filter

import app.trial4.IdValuePair
import kotlinx.serialization.Serializable

@Serializable
data class SearchListArgs(
    val title: Int,
    val searchPlaceholder: Int,
    val itemsListLabel: Int,
    val selectedItems: List<IdValuePair>,
    val searchableItems: List<IdValuePair>,
    val allowMultiSelect: Boolean = true,
    val uniqueId: Int = -1,
)
