package sync.trial

import app.models.ScheduledVisitModel

fun SyncTrialScheduledVisitAPIModel.toScheduledVisitModel(
    trialId: Int
): ScheduledVisitModel {
    // trialId comes from the caller because the API model does not carry a trial id.
    return ScheduledVisitModel(
        visitId = id,
        visitName = name,
        code = code,
        order = order,
        daysAfterPlanting = daysAfterPlanting,
        daysOffset = daysOffset,
        minimumNumberOfVisits = minimumNumberOfVisits,
        maximumNumberOfVisits = maximumNumberOfVisits,
        shouldShowDatePopup = shouldShowDatePopup,
        baseDateId = baseDateId,
        trialId = trialId,
    )
}
