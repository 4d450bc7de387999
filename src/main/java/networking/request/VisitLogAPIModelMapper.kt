/*
 * Builds a VisitLogAPIModel from a log entry: id, sourceId and version come from the log, and the
 * rest from the visit it wraps.
 */
package networking.request

import app.models.LogModel
import app.models.VisitModel

fun LogModel.toVisitLogAPIModel(): VisitLogAPIModel {
    // The cast throws ClassCastException when the data is not a VisitModel.
    val visit = this.data as VisitModel
    return VisitLogAPIModel(
        id = this.log.id,
        scheduledVisitId = visit.scheduledVisitId.toString(),
        siteId = visit.siteId,
        isDeleted = visit.isDeleted,
        historyId = visit.historyId,
        date = visit.date,
        timestamp = visit.timestamp,
        createdTimestamp = visit.createdTimestamp,
        sourceId = this.log.sourceId,
        version = this.log.version
    )
}
