/*
 * Turns visits received through sync data into VisitModel instances.
 */
package app.models

import app.syncdata.SyncDataVisitAPIModel

/**
 * Every mapped visit is marked SYNCED; scheduledVisitId is converted to Int and the rest copied.
 */
fun SyncDataVisitAPIModel.toVisitModel(): VisitModel =
    VisitModel(
        id = id,
        date = date,
        timestamp = timestamp,
        createdTimestamp = createdTimestamp,
        isDeleted = isDeleted,
        isCompleted = isCompleted,
        historyId = historyId,
        scheduledVisitId = scheduledVisitId.toInt(),
        siteId = siteId,
        state = SyncState.SYNCED,
    )
