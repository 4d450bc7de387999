package app.data2

import app.chart.TrialAndDatasetDetails
import app.models.TrialModel

/**
 * Loads a trial's datasets with their dimension metas, dimensions and measurement metas
 * (app/trial4/TrialDetailLoader).
 */
interface LookupSource {
    suspend fun load(trial: TrialModel, version: String?, versionGroup: String?): TrialAndDatasetDetails
}
