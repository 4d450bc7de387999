/*
 * Builds a ScheduledVisitModel from a synced scheduled-visit record by copying each field across.
 */
package app.models

import app.syncdata.SyncDataScheduledVisitApiModel

/**
 * Every field passes through unchanged except trialId, which goes through toInt() before it is
 * stored.
 */
fun SyncDataScheduledVisitApiModel.toDimensionAttribute(): ScheduledVisitModel =
    ScheduledVisitModel(
        id = id,
        name = name,
        code = code,
        order = order,
        daysAfterPlanting = daysAfterPlanting,
        daysOffset = daysOffset,
        minimumNumberOfVisits = minimumNumberOfVisits,
        maximumNumberOfVisits = maximumNumberOfVisits,
        shouldShowDatePopup = shouldShowDatePopup,
        baseDateId = baseDateId,
        trialId = trialId.toInt(),
    )
