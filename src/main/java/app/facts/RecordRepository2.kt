/*
 * Persists change-reason records through ChangeReasonLogQueries and moves them between sync
 * states. replaceAll inserts inside one transaction, the reads map rows with mapRecord, and
 * removeAt, close, selectAt and refresh each run one state-update query for one trial or for every
 * row. clear deletes all rows.
 */
package app.facts

import app.cash.sqldelight.TransactionWithoutReturn
import app.inappmessaging.storage.RepositoryMarker
import app.models.ChangeReasonModel
import app.trial3.ChangeReasonLogQueries

class RecordRepository2(
    private val queries: ChangeReasonLogQueries
) : RepositoryMarker {

    // Nothing is cached in front of the ChangeReasonLog table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    override fun replaceAll(values: List<*>) {
        // Existing rows are kept, since this only inserts; the cast is unchecked, so a wrong
        // element type fails inside insertInTransaction with the transaction open.
        values as List<ChangeReasonModel>
        queries.transaction {
            insertInTransaction(values, this@RecordRepository2, this)
        }
    }

    /**
     * Rows are selected by the trial id and mapped field for field.
     */
    override fun getPage(trialId: Int): List<ChangeReasonModel> {
        return queries.getForTrialSync(trialId).executeAsList().map { it.mapRecord() }
    }

    override fun getAll(): List<ChangeReasonModel> {
        return queries.selectAll().executeAsList().map { it.mapRecord() }
    }

    override fun clear() {
        queries.deleteAll()
    }

    override fun snapshot(): List<ChangeReasonModel> {
        return queries.getForSync().executeAsList().map { it.mapRecord() }
    }

    override fun refresh() {
        queries.markPreparedAsSynced()
    }

    override fun removeAt(trialId: Int) {
        // Each state change is a single update query outside any transaction: removeAt marks one
        // trial preparing, selectAt marks it synced, close marks all rows preparing, and refresh
        // marks prepared rows synced.
        queries.markTrialPreparing(trialId)
    }

    override fun close() {
        queries.markAllPreparing()
    }

    override fun selectAt(trialId: Int) {
        queries.markTrialSynced(trialId)
    }

    private fun insertInTransaction(list: List<ChangeReasonModel>, repository: RecordRepository2, transaction: TransactionWithoutReturn) {
        for (model in list) {
            repository.queries.insert(model.id, model.reason, model.state, model.trialId, model.brameTorId, model.factId, model.factLogId)
        }
    }


}
