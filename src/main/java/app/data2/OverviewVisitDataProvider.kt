package app.data2

import app.models.BrameTorModel
import app.models.DatasetModel
import app.models.OverviewVisitModel
import app.models.TrialModel

/**
 * The visits of a trial for the site selection list (app/trial4/VisitGridLoader), keyed by site id;
 * visits of no site are keyed by null. measurementMetasPerDataset holds the trial's datasets with
 * their observed measurement metas, visitId narrows to one visit, and the dates come from the
 * visit summary source. app/trial4/VisitListLoader implements it.
 */
interface OverviewVisitDataProvider {
    suspend fun loadOverviewVisits(
        trial: TrialModel,
        measurementMetasPerDataset: Map<DatasetModel, List<BrameTorModel>>,
        siteIds: Set<String?>,
        visitId: String?,
        visitSummarySource: VisitSummarySource
    ): Map<String?, List<OverviewVisitModel>>
}
