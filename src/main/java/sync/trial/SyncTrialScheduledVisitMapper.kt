/*
 * Builds the app's ScheduledVisitModel from a decoded scheduled visit.
 */
package sync.trial

import app.models.ScheduledVisitModel

/**
 * shouldShowDatePopup becomes isDateRequired, and trialId comes from the caller because the API
 * model has no trial field.
 */
fun SyncTrialScheduledVisitAPIModel.toScheduledVisitModel(
    trialId: Int
): ScheduledVisitModel {
    return ScheduledVisitModel(
        id = id,
        name = name,
        code = code,
        order = order,
        daysAfterPlanting = daysAfterPlanting,
        daysOffset = daysOffset,
        minVisitsCount = minimumNumberOfVisits,
        maxVisitsCount = maximumNumberOfVisits,
        isDateRequired = shouldShowDatePopup,
        baseDateId = baseDateId,
        trialId = trialId,
    )
}
