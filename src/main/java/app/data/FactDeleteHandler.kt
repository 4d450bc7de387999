package app.data

import app.cash.sqldelight.Transacter
import app.changelog.LogRecorder
import app.core.IdGenerator
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.StorageDao
import app.models.ExtraModel
import app.models.FactModel
import app.models.SyncState
import kotlinx.datetime.Clock

/**
 * The ChangeSink of the measurement store (the factDeleteHandler of MeasurementRepository,
 * SyncGatewayImpl and PlotEditorState): the facts and extras handed to it are deleted. Each is
 * stored again flagged deleted with the current time and logged, so the deletion reaches the
 * server with the next sync, as a deleted visit does in SyncGatewayImpl.deleteVisit. One call
 * commits in one transaction.
 */
class FactDeleteHandler(
    private val transacter: Transacter,
    private val logStorageHandler: LogRecorder,
    private val factStore: StorageDao,
    private val extraStore: QueueDao,
    private val uuidProvider: IdGenerator,
) : ChangeSink {

    override fun onChanged(pendingInsert: Collection<*>, pendingDelete: Collection<*>) {
        transacter.transaction {
            (pendingInsert + pendingDelete).forEach { entity ->
                when (entity) {
                    is FactModel -> deleteFact(entity)
                    is ExtraModel -> deleteExtra(entity)
                }
            }
            // SyncGatewayImpl.deleteVisit hands the visit's fact ids, then its extra ids: flagged deleted by id.
            factStore.deleteStorage(pendingInsert.filterIsInstance<String>())
            pendingDelete.filterIsInstance<String>().forEach(extraStore::deleteFromQueue)
        }
    }

    override fun onRemoved(pendingDelete: Collection<*>) = onChanged(emptyList<Any>(), pendingDelete)

    private fun deleteFact(fact: FactModel) {
        // A fact that was never stored has nothing to delete or to sync.
        if (!factStore.hasStorage(fact.id)) return
        // Like FactQueries.deleteFact: a new history id, the current time and the committed state.
        val deleted = fact.copy(
            isDeleted = true,
            timestamp = Clock.System.now(),
            state = SyncState.COMMITTED,
            historyId = uuidProvider.newUuid()
        )
        factStore.saveRecord(deleted)
        logStorageHandler.logFact(deleted, null)
    }

    private fun deleteExtra(extra: ExtraModel) {
        // The same write as MeasurementRepository.saveHistory for an extra flagged deleted.
        val deleted = extra.copy(isDeleted = true, timestamp = Clock.System.now())
        extraStore.enqueue(deleted)
        logStorageHandler.logExtra(deleted)
    }
}
