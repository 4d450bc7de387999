/*
 * Describes a trial as shown in a list, together with its sites, and decides whether it passes a
 * filter. All filter criteria are combined with AND, and an empty selection set leaves its
 * criterion unrestricted.
 */
package app.models

import app.plot.filter.TrialFilterModel
import kotlinx.datetime.LocalDate

data class TrialIndexModel(
    val id: Int, val name: String, val cropName: String?, val cropId: String?,
    val description: String?, val type: String?, val scheduledPlantingDate: LocalDate?,
    val version: String?, val isSelectedForSync: Boolean, val sites: List<SiteIndexModel>
) : Model {
    /**
     * An empty searchQuery matches every trial because contains("") is true. A null cropName only
     * removes the crop half of the text search.
     */
    fun matches(filterData: TrialFilterModel): Boolean {

        // check text search
        val isMatchingSearch = name.contains(filterData.searchQuery, ignoreCase = true) ||
                (cropName != null && cropName.contains(filterData.searchQuery, ignoreCase = true))

        // check sync
        val isMatchingSyncStatus = !filterData.showSyncedOnly || (isSelectedForSync)

        // Has to be exact ID
        val isMatchingTrialIds = filterData.selectedTrialIds.isEmpty() || filterData.selectedTrialIds.contains(id)

        val isMatchingCrop = filterData.selectedCropIds.isEmpty() || filterData.selectedCropIds.contains(cropId)

        val isMatchingSites = filterData.selectedSiteIds.isEmpty() ||
                sites.any { filterData.selectedSiteIds.contains(it.name) }

        // Site-level criteria pass when at least one site matches, so a trial with no sites fails
        // any non-empty site, customer or partner selection.
        val isMatchingCustomer = filterData.selectedCustomerIds.isEmpty() || sites.any {
            filterData.selectedCustomerIds.contains(it.customerId)
        }

        val isMatchingPartner = filterData.selectedPartnerIds.isEmpty() || sites.any {
            filterData.selectedPartnerIds.contains(it.partnerId)
        }

        return isMatchingSearch && isMatchingSyncStatus && isMatchingTrialIds &&
                isMatchingCrop && isMatchingSites && isMatchingCustomer && isMatchingPartner
    }
}
