/*
 * Suspending extension that asks plotProvider to load one DatasetModel for the trial's master
 * dataset. It passes along the uncommon dimensions, the overview filter, the trial's customer plot
 * design flag, a measurement code and an index.
 */
package app.trial4

import app.chart.TrialAndDatasetDetails
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.TrialModel
import app.plot.filter.OverviewFilterModel

/**
 * The !! below throws NullPointerException before plotProvider is reached when
 * masterDatasetWithDetails is null.
 */
suspend fun DatasetDetailLoader.fetchIndexed(
    trialDetails: TrialAndDatasetDetails,
    uncommonDimensions: List<DimensionMetaModel>,
    overviewFilter: OverviewFilterModel,
    trial: TrialModel,
    measurementCode: String,
    index: Int
): DatasetModel {
    // requires master defined
    return plotProvider.load(
        trialDetails.masterDatasetWithDetails!!,
        uncommonDimensions,
        overviewFilter,
        trial.isCustomerPlotDesign,
        measurementCode,
        index
    )
}
