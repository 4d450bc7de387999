/*
 * Splits one flat VisitLog row into a VisitLogModel that pairs a LogEntry with a VisitModel built
 * from the same row.
 */
package app.facts

import app.models.LogEntry
import app.models.VisitLogModel
import app.models.VisitModel
import app.trial3.VisitLog

fun VisitLog.toVisitLog(): VisitLogModel {
    val parent = LogEntry(
        id = this.id,
        sourceId = this.sourceId,
        version = this.version,
        state = this.state,
    )
    // The visit's id comes from the row's sourceId, not from the row's own id, and the visit
    // shares the row's state with the log entry.
    val child = VisitModel(
        id = this.sourceId,
        date = this.date,
        timestamp = this.timestamp,
        createdTimestamp = this.createdTimestamp,
        state = this.state,
        isDeleted = this.isDeleted,
        isCompleted = this.isCompleted,
        historyId = this.historyId,
        scheduledVisitId = this.scheduledVisitId,
        siteId = this.siteId,
    )

    return VisitLogModel(
        log = parent,
        data = child,
    )
}
