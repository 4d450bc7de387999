package app.facts

import app.models.ScheduledVisitModel
import app.trial3.ScheduledVisit2

/**
 * Copies each ScheduledVisit2 column into the ScheduledVisitModel field of the same name.
 */
object TrialMapper {
    fun ScheduledVisit2.toTrialRecord() = ScheduledVisitModel(
        trialId = trialId,
        name = name,
        code = code,
        order = order,
        daysAfterPlanting = daysAfterPlanting,
        daysOffset = daysOffset,
        minVisitsCount = minVisitsCount,
        maxVisitsCount = maxVisitsCount,
        isDateRequired = isDateRequired,
        baseDateId = baseDateId,
        id = id,
    )
}
