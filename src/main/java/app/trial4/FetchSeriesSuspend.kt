/*
 * Suspending extension that loads overview visits through factProvider from all the trial's
 * datasets plus its master dataset. The filter, uncommon dimensions, customer plot design flag and
 * measurement code narrow what comes back.
 */
package app.trial4

import app.chart.TrialAndDatasetDetails
import app.models.DimensionMetaModel
import app.models.OverviewVisitModel
import app.models.TrialModel
import app.plot.filter.OverviewFilterModel

suspend fun DatasetDetailLoader.fetchSeries(
    trialDetails: TrialAndDatasetDetails,
    uncommonDimensions: List<DimensionMetaModel>,
    overviewFilter: OverviewFilterModel,
    trial: TrialModel,
    measurementCode: String
): List<OverviewVisitModel> {
    // Unlike fetchIndexed, the master dataset is passed without !!, so a null master reaches
    // factProvider.
    return factProvider.load(
        trialDetails.datasetsWithDetails,
        trialDetails.masterDatasetWithDetails,
        uncommonDimensions,
        overviewFilter,
        trial.isCustomerPlotDesign,
        measurementCode
    )
}
