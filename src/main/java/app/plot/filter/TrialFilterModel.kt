package app.plot.filter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds the user-toggled filter state: the search query, the boolean
 * toggles and the selected ids per dimension.
 *
 *  * [searchQuery] — free-text filter.
 *  * [showSyncedOnly] — show synced rows only.
 *  * [hideCompleted] — hide completed rows.
 *  * [highlightFiltered] — highlight filtered rows.
 *  * [selectedTrialIds] — selected trial ids.
 *  * [selectedVisits] — selected visits.
 *  * [selectedCropIds] — selected crop ids.
 *  * [selectedSiteIds] — selected site ids.
 *  * [selectedPartnerIds] — selected partner ids.
 *  * [selectedCustomerIds] — selected customer ids.
 */
@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.filters.TrialFilterModel")
data class TrialFilterModel(
    val searchQuery: String = "",
    val showSyncedOnly: Boolean = false,
    val hideCompleted: Boolean = false,
    val highlightFiltered: Boolean = false,
    val selectedTrialIds: List<Int> = emptyList(),
    val selectedVisits: List<String> = emptyList(),
    val selectedCropIds: List<String> = emptyList(),
    val selectedSiteIds: List<String> = emptyList(),
    val selectedPartnerIds: List<Int> = emptyList(),
    val selectedCustomerIds: List<Int> = emptyList(),
) {
    /**
     * Total number of selections across every id dimension, plus one
     * when [hideCompleted] is set.
     */
    fun getActiveFilterCount(): Int =
        selectedTrialIds.size +
            selectedVisits.size +
            selectedCropIds.size +
            selectedSiteIds.size +
            selectedPartnerIds.size +
            selectedCustomerIds.size +
            (if (hideCompleted) 1 else 0)
}
