/*
 * Converts an app-side VisitModel into the VisitAPIModel request payload, copying every field one
 * to one.
 */
package networking.request

import app.models.VisitModel

/**
 * Only isCompleted is renamed; it is sent as markedCompleted.
 */
fun VisitModel.toVisitAPIModel(): VisitAPIModel {
    return VisitAPIModel(
        id = this.id,
        scheduledVisitId = this.scheduledVisitId,
        siteId = this.siteId,
        isDeleted = this.isDeleted,
        historyId = this.historyId,
        date = this.date,
        timestamp = this.timestamp,
        createdTimestamp = this.createdTimestamp,
        markedCompleted = this.isCompleted
    )
}
