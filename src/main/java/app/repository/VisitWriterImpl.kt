/*
 * Creates visits and hands saving, persisting and deleting to the SyncGateway. A visit takes the
 * predefined key for its scheduled visit and site unless that key is already in use, and it is
 * stored only when the trial is not in preview.
 */
package app.repository

import app.core.IdGenerator
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.StoreDao
import app.models.SyncState
import app.models.VisitModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/** Ziyaret oluşturma; kaydetme ve silme visitStorageHandler'a devredilir. */
class VisitWriterImpl(
    private val uuidProvider: IdGenerator,
    private val visitStore: StoreDao,
    private val trialStore: ExperimentDao,
    private val visitStorageHandler: SyncGateway,
    private val dispatcher: CoroutineDispatcher
) : VisitRepository {
    override suspend fun saveVisit(visit: VisitModel, isCompleted: Boolean) =
        visitStorageHandler.saveVisit(visit, isCompleted)

    override suspend fun deleteVisit(visitId: String) = visitStorageHandler.deleteVisit(visitId)

    override suspend fun createVisit(
        trialId: Int, scheduledVisitId: Int, siteId: String, deviceDate: LocalDate?
    ): String = withContext(dispatcher) {
        val predefinedVisitKey = visitStore.getStoredValue(scheduledVisitId, siteId)
        // Example: if the key for scheduled visit 4 at a site already belongs to a stored visit, a
        // random id is generated instead.
        val visitId = if (visitStore.hasKey(predefinedVisitKey)) uuidProvider.newUuid() else predefinedVisitKey
        val experiment = trialStore.getExperiment(trialId)
        // For a trial in preview, nothing is persisted, but the chosen id is still returned.
        if (!experiment.isPreviewState()) {
            val visit = VisitModel(visitId, deviceDate, Clock.System.now(), Clock.System.now(), SyncState.DRAFT,
                isDeleted = false, isCompleted = false, historyId = uuidProvider.newUuid(),
                scheduledVisitId = scheduledVisitId, siteId = siteId)
            visitStorageHandler.persistVisit(visit)
        }
        // This is the returned id, which may not exist in the store when the trial is in preview.
        visitId
    }
}
