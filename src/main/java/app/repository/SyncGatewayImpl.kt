/*
 * Writes visits and logs every visit write through the LogRecorder inside one transaction, so the
 * store change and its log entry commit together. Suspend methods run their work on the injected
 * dispatcher. saveVisit and commitVisit first call persistVisit, which inserts and logs the visit
 * only if it is absent. They then write and log the updated copy. Deletion logs a deleted marker
 * visit and passes the visit's facts and extras to the ChangeSink.
 */
package app.repository

import app.changelog.LogRecorder
import app.core.IdGenerator
import app.data.ChangeSink
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.inappmessaging.storage.StoreDao
import app.models.SyncState
import app.models.VisitModel
import kotlinx.datetime.LocalDate
import app.cash.sqldelight.Transacter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class SyncGatewayImpl(
    private val transacter: Transacter,
    private val logStorageHandler: LogRecorder,
    private val factDeleteHandler: ChangeSink,
    private val visitStore: StoreDao,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val uuidProvider: IdGenerator,
    private val dispatcher: CoroutineDispatcher
) : SyncGateway {
    override suspend fun persistVisit(visit: VisitModel) = withContext(dispatcher) { saveVisitIfAbsent(visit) }

    override fun saveVisitIfAbsent(visit: VisitModel) {
        // If the id already exists, nothing is written or logged, so repeated calls do no further
        // work.
        if (!visitStore.hasKey(visit.id)) {
            transacter.transaction {
                visitStore.addAll(listOf(visit))
                logStorageHandler.logVisit(visit)
            }
        }
    }

    override suspend fun saveVisit(visit: VisitModel, isCompleted: Boolean) {
        withContext(dispatcher) {
            // For a visit not yet stored, this inserts and logs it before the update below logs it
            // again.
            persistVisit(visit)
            val updated = visit.copy(isCompleted = isCompleted)
            transacter.transaction {
                visitStore.setListener(updated)
                logStorageHandler.logVisit(updated)
            }
        }
    }

    override suspend fun deleteVisit(visitId: String) = withContext(dispatcher) {
        // The marker carries only the id, with isDeleted set, COMMITTED state, current timestamps
        // and a fresh historyId, since the stored visit is being cleared.
        val deletedVisit = VisitModel(visitId, null, Clock.System.now(), Clock.System.now(), SyncState.COMMITTED, isDeleted = true, isCompleted = false, historyId = uuidProvider.newUuid(), scheduledVisitId = 0, siteId = null)
        // Facts and extras are read before clearScope runs inside the transaction and are then
        // handed to factDeleteHandler.
        val facts = factStore.listStorageByName(visitId)
        val extras = extraStore.listQueueByName(visitId)
        transacter.transaction {
            visitStore.clearScope(visitId)
            logStorageHandler.logVisit(deletedVisit)
            factDeleteHandler.onChanged(facts, extras)
        }
    }

    override suspend fun commitVisit(visit: VisitModel, deviceDate: LocalDate) = withContext(dispatcher) {
        persistVisit(visit); val timestamp = Clock.System.now(); val uuid = uuidProvider.newUuid()
        // Committing stamps the device date, the current time, COMMITTED state and a new
        // historyId.
        val updated = visit.copy(date = deviceDate, timestamp = timestamp, state = SyncState.COMMITTED, historyId = uuid)
        transacter.transaction {
            visitStore.setListener(updated)
            logStorageHandler.logVisit(updated)
        }
    }
}
