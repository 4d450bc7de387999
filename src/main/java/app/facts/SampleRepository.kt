/*
 * Backs the CountHolder interface with VisitLogQueries. Every read (a page, the sync snapshot, the
 * full list, the latest log for a source) maps rows through toVisitLog. Each of the other methods
 * forwards to a single query call that inserts, deletes or changes sync marks.
 */
package app.facts

import app.inappmessaging.storage.CountHolder
import app.models.VisitLogModel
import app.trial3.VisitLogQueries

class SampleRepository(private val queries: VisitLogQueries) : CountHolder {

    // Nothing is cached in front of the VisitLog table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    override fun getPage(page: Int): List<VisitLogModel> {
        return queries.getForIndex(page)
            .executeAsList()
            .map { it.toVisitLog() }
    }

    override fun snapshot(): List<VisitLogModel> {
        return queries.getForSync()
            .executeAsList()
            .map { it.toVisitLog() }
    }

    override fun refresh() {
        queries.markPreparing()
    }

    /**
     * All inserts run in one transaction. Only the log part of each model is written: id, version,
     * state and sourceId. The VisitModel data half is not stored by this call.
     */
    override fun addAll(values: Collection<*>) {
        queries.transaction {
            values.map { it as VisitLogModel }.forEach { value ->
                queries.insertVisitLog(value.log.id, value.log.version, value.log.state, value.log.sourceId)
            }
        }
    }

    override fun getAll(): List<VisitLogModel> {
        return queries.selectAll()
            .executeAsList()
            .map { it.toVisitLog() }
    }

    override fun clear() {
        queries.deleteAll()
    }

    override fun selectAt(id: Int) {
        queries.markTrialPreparing(id)
    }

    override fun close() {
        queries.markSynced()
    }

    override fun removeAt(id: Int) {
        queries.markTrialSynced(id)
    }

    /**
     * Gives null when no row matches. executeAsOneOrNull throws if the query returns more than one
     * row.
     */
    override fun resolveSource(sourceId: String): VisitLogModel? {
        return queries.getLatestLogForSource(sourceId).executeAsOneOrNull()?.toVisitLog()
    }
}
