/*
 * Suspending extension that fetches the dataset detail for a trial, plot number and trial number,
 * passing through the provider's null.
 */
package app.trial4

import app.models.DatasetDetailModel
import app.models.TrialModel

suspend fun DatasetDetailLoader.lookup(
    trial: TrialModel,
    plotNo: String,
    trialNo: String
): DatasetDetailModel? {
    return datasetDetailProvider.load(trial, plotNo, trialNo)
}
