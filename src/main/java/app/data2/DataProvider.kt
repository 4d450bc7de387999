package app.data2

import app.chart.SiteCreationDataModel
import app.chart.SiteCreationInputModel

/**
 * The create-site form's store access (app/trial4/TrialDraftService): what the form offers, and
 * saving the new site.
 */
interface DataProvider {
    suspend fun loadSnapshot(datasetId: Int): SiteCreationDataModel

    suspend fun saveDraft(input: SiteCreationInputModel)
}
