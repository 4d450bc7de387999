/*
 * Turns a decoded visit into a VisitModel whose state is always SyncState.SYNCED.
 */
package sync.trial

import app.models.SyncState
import app.models.VisitModel

/**
 * A null historyId becomes an empty string, while null date and siteId pass through unchanged.
 */
fun SyncTrialVisitAPIModel.toTrialVisit(): VisitModel =
    VisitModel(
        id = id,
        date = date,
        timestamp = timestamp,
        createdTimestamp = createdTimestamp,
        state = SyncState.SYNCED,
        isDeleted = isDeleted,
        isCompleted = isCompleted,
        historyId = historyId ?: "",
        scheduledVisitId = scheduledVisitId,
        siteId = siteId,
    )
