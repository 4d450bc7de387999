package trials

import app.inappmessaging.storage.ExperimentDao
import app.plot.filter.TrialFilterModel
import app.sync.SyncedTrial

/**
 * Lists the trials synced to the device that pass a trial list filter.
 */
class TrialsProvider(private val trialStore: ExperimentDao) {

    /**
     * Applies the filter's trial, crop, customer and partner selections and its search text; an
     * empty selection or a blank search lets every trial through.
     */
    fun trials(filter: TrialFilterModel): List<SyncedTrial> =
        trialStore.queryExperimentsByFilters(
            filter.selectedTrialIds,
            filter.selectedCropIds,
            filter.selectedCustomerIds,
            filter.selectedPartnerIds,
            filter.searchQuery
        )
}
