/*
 * Maps a Visit row to a VisitModel, copying each field under its same name.
 */
package app.facts

import app.models.VisitModel
import app.trial3.Visit

fun Visit.toVisit() = VisitModel(
    id = id,
    date = date,
    timestamp = timestamp,
    isDeleted = isDeleted,
    scheduledVisitId = scheduledVisitId,
    siteId = siteId,
    historyId = historyId,
    isCompleted = isCompleted,
    state = state,
    createdTimestamp = createdTimestamp,
)
