package app.facts

import app.inappmessaging.storage.CountHolder
import app.models.VisitLogModel
import app.trial3.VisitLogQueries

class SampleRepository(private val queries: VisitLogQueries) : CountHolder {

    override fun getPage(page: Int): List<VisitLogModel> {
        return queries.getForIndex(page)
            .executeAsList()
            .map { it.toVisitLog() }
    }

    override fun snapshot(): List<VisitLogModel> {
        return queries.getAllLogs()
            .executeAsList()
            .map { it.toVisitLog() }
    }

    override fun refresh() {
        queries.markAllLogsPreparing()
    }

    override fun addAll(values: Collection<VisitLogModel>) {
        // All upserts share one transaction, so an exception rolls back the whole batch.
        queries.transaction {
            values.forEach { value ->
                queries.upsertLog(value.log.id, value.log.state, value.log.version, value.log.sourceId)
            }
        }
    }

    override fun clearScope(id: Int) {
        queries.markTrialPreparing(id)
    }

    override fun close() {
        queries.markAllLogsSynced()
    }

    override fun markSynced(id: Int) {
        queries.markTrialSynced(id)
    }

    override fun resolveSource(sourceId: String): VisitLogModel? {
        // Returns null when the source has no log.
        return queries.getLatestLogForSource(sourceId).executeAsOneOrNull()?.toVisitLog()
    }
}
