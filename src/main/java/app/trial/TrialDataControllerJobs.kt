package app.trial

import app.barcode.BarcodeActionUIResult
import app.chart.VisitInfo
import app.models.ExtraModel
import app.models.FactModel
import app.models.SyncState
import app.models.VisitModel
import app.navigation.Navigator
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.Clock

/** Save jobs of another TrialDataController version, moved here unchanged from TrialDataController.kt. */
internal object TrialDataControllerJobs {
    private class ResultCollector(private val controller: TrialDataController) : FlowCollector<Navigator> {
        override suspend fun emit(value: Navigator) = collect(value)

        private suspend fun collect(it: Navigator) {
            // Each emitted Navigator becomes one cell update, addressed by its cell's row, column
            // and key.
            controller.updateCellValue(it.cell().rowId(), it.cell().columnId(), it.cell().key(), it.value())
        }
    }

    private class ProgressCollector(private val controller: TrialDataController) : FlowCollector<BarcodeActionUIResult> {
        override suspend fun emit(value: BarcodeActionUIResult) = collect(value)

        private suspend fun collect(it: BarcodeActionUIResult) {
            controller.onFactEvent(it)
        }
    }

    private class DraftSaveJob(
        private val controller: TrialDataController,
        private val visit: VisitInfo,
        private val action: () -> Unit,
    ) {
        suspend fun run() {
            val clock = Clock.System
            // clock.now() is called separately for each timestamp, so the two values can differ
            // slightly.
            val draft = VisitModel(
                visit.id,
                null,
                clock.now(),
                clock.now(),
                SyncState.DRAFT,
                false,
                false,
                controller.uuidProvider.generate(),
                visit.siteId,
                visit.scheduledVisitId
            )
            // The second record copies the draft but gets its own hyphen-free id and a new
            // scheduledVisitId.
            val scheduled = draft.copy(
                id = controller.uuidProvider.generate().replace("-", ""),
                scheduledVisitId = controller.uuidProvider.generate()
            )
            // The draft is stored before the scheduled copy.
            controller.visitStorageHandler.save(draft)
            controller.visitStorageHandler.save(scheduled)
            // saveTrial runs only after both visits are saved, and action is passed to saveTrial
            // instead of being run directly.
            controller.saveTrial { action.invoke() }
        }
    }

    private class RecordSaver(
        private val controller: TrialDataController,
        private val pair: Pair<FactModel, VisitModel?>?,
        private val holder: ExtraModel,
    ) {
        suspend fun run() {
            // A null pair skips the fact update, but the holder is still saved.
            pair?.let { controller.factStorageHandler.update(it.first, it.second) }
            controller.factStorageHandler.save(holder)
        }
    }
}
