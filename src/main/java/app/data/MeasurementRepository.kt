/*
 * Writes facts, their visits and extra history entries to storage. Every write except delete runs
 * on the injected dispatcher, and related writes share one transacter transaction. save and
 * loadAll first make sure the visit exists and store the base fact once per id. They then store a
 * further copy of each fact under a freshly generated historyId and log it with the change reason.
 * update writes the visit and inserts the fact only when absent, keeping its historyId, while
 * delete hands the facts straight to the delete handler.
 */
package app.data

import app.changelog.ChangeReasonLogData
import app.changelog.LogRecorder
import app.core.IdGenerator
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.models.ExtraModel
import app.models.FactModel
import app.models.VisitModel
import app.repository.SyncGateway
import app.cash.sqldelight.Transacter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class MeasurementRepository(
    private val logStorageHandler: LogRecorder,
    private val visitStorageHandler: SyncGateway,
    private val factDeleteHandler: ChangeSink,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val transacter: Transacter,
    private val uuidProvider: IdGenerator,
    private val dispatcher: CoroutineDispatcher
) : DataQuery {

    /**
     * Unlike save, the visit goes through persistVisit rather than saveVisitIfAbsent, and the fact
     * keeps its own historyId; a fact already stored by id is left untouched.
     */
    override suspend fun update(fact: FactModel, visit: VisitModel) {
        withContext(dispatcher) {
            saveVisitAndFact(visit = visit, fact = fact)
        }
    }

    override suspend fun loadAll(list: List<Pair<FactModel, VisitModel>>, reason: ChangeReasonLogData?) {
        withContext(dispatcher) {
            // Both passes share this transaction, so every write for the list is grouped together.
            transacter.transaction {
                list.forEach { (fact, visit) ->
                    visitStorageHandler.saveVisitIfAbsent(visit)
                    // The base record and its log entry are written only for an id not yet in
                    // storage, so a fact already stored keeps its first record.
                    if (!factStore.hasStorage(fact.id)) {
                        factStore.saveRecord(fact)
                        logStorageHandler.logFact(fact, null)
                    }
                }
                // Only the first fact carries the change reason
                list.forEachIndexed { index, pair ->
                    saveFactWithNewId(pair.first, reason = if (index == 0) reason else null)
                }
            }
        }
    }

    /**
     * Stores only a new-historyId copy of the fact; no visit is saved and no existence check is
     * made.
     */
    override suspend fun load(fact: FactModel, reason: ChangeReasonLogData?) {
        withContext(dispatcher) {
            transacter.transaction {
                saveFactWithNewId(fact, reason)
            }
        }
    }

    override suspend fun save(fact: FactModel, visit: VisitModel, reason: ChangeReasonLogData?) {
        withContext(dispatcher) {
            transacter.transaction {
                visitStorageHandler.saveVisitIfAbsent(visit)
                if (!factStore.hasStorage(fact.id)) {
                    factStore.saveRecord(fact)
                    logStorageHandler.logFact(fact, null)
                }
                // This runs even when the base fact already existed, so each call adds one more
                // record under a new historyId.
                saveFactWithNewId(fact, reason)
            }
        }
    }

    override suspend fun saveHistory(history: ExtraModel) {
        withContext(dispatcher) {
            transacter.transaction {
                // The incoming timestamp is replaced by the current clock time, and the same
                // stamped copy goes to both the queue and the log.
                val historyWithCurrentTimestamp =
                    history.copy(timestamp = Clock.System.now())
                extraStore.enqueue(historyWithCurrentTimestamp)
                logStorageHandler.logExtra(historyWithCurrentTimestamp)
            }
        }
    }


    private suspend fun saveVisitAndFact(visit: VisitModel, fact: FactModel) {
        visitStorageHandler.persistVisit(visit)
        // The visit write and the existence check happen outside any transaction; only the fact
        // insert and its log entry are grouped.
        if (!factStore.hasStorage(fact.id)) {
            transacter.transaction {
                insertFactInTransaction(fact)
            }
        }
    }

    /**
     * Runs on the caller's context, without the dispatcher switch or transaction that the other
     * writes use.
     */
    override suspend fun delete(fact: Collection<FactModel>) {
        factDeleteHandler.onRemoved(fact)
    }

    private fun insertFactInTransaction(fact: FactModel) {
        factStore.saveRecord(fact)
        logStorageHandler.logFact(fact, null)
    }

    /**
     * Opens no transaction itself; each caller here invokes it inside one. The copy, not the
     * passed fact, is stored and logged, so each call yields a distinct historyId.
     */
    private fun saveFactWithNewId(
        fact: FactModel,
        reason: ChangeReasonLogData?
    ) {
        val newHistoryId = uuidProvider.newUuid()
        val factToProcess = fact.copy(historyId = newHistoryId)
        factStore.saveRecord(factToProcess)
        logStorageHandler.logFact(factToProcess, reason)
    }
}
