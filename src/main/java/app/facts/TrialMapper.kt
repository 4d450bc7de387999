package app.facts

import app.models.ScheduledVisitModel
import app.trial3.ScheduledVisit

/**
 * Copies each ScheduledVisit column into the ScheduledVisitModel field of the same name
 * (shouldShowDatePopup into isDateRequired).
 */
object TrialMapper {
    fun ScheduledVisit.toTrialRecord() = ScheduledVisitModel(
        trialId = trialId,
        name = name,
        code = code,
        order = order,
        daysAfterPlanting = daysAfterPlanting,
        daysOffset = daysOffset,
        minVisitsCount = minVisitsCount,
        maxVisitsCount = maxVisitsCount,
        isDateRequired = shouldShowDatePopup,
        baseDateId = baseDateId,
        id = id,
    )
}
