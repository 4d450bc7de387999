/*
 * Converts a decoded treatment into TreatmentModel and attaches the trial id, which the API record
 * does not carry.
 */
package sync.trial

import app.models.Dataset2
import app.models.TreatmentModel

fun SyncTrialTreatmentAPIModel.toDomainTreatment(
    trialId: Int
): TreatmentModel {

    // The Int id is stored as a string, each factor Int is wrapped in Dataset2, and isOptional is
    // not passed on.
    return TreatmentModel(
        id = id.toString(),
        name = name,
        order = order,
        isControl = isControl,
        isDisabled = isDisabled,
        factors = factors.map { Dataset2(it) },
        trialId = trialId
    )
}
