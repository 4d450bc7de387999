package sync.trial

import app.models.Dataset2
import app.models.TreatmentModel

fun SyncTrialTreatmentAPIModel.toDomainTreatment(
    trialId: Int
): TreatmentModel {

    // The treatment id is stored as a string; each factor id is wrapped in Dataset2.
    return TreatmentModel(
        treatmentId = id.toString(),
        treatmentName = name,
        order = order,
        control = isControl,
        disabled = isDisabled,
        treatmentFactors = factors.map { Dataset2(it) },
        trialId = trialId
    )
}
