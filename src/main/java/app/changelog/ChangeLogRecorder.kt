/*
 * Records change-log entries for visits, facts and extras, each into its own store. Every public
 * log method goes through logChange, which looks up the previously logged copy for the data id. It
 * then asks buildLogModel whether to reuse that entry's id and version or to start a new version,
 * and appends the wrapped data. Fact logging can also store a separate change-reason record that
 * points at the returned log id.
 */
package app.changelog

import app.core.IdGenerator
import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.CountHolder
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.RepositoryMarker
import app.models.Identifiable
import app.models.LogEntry
import app.filter.store.FilterSource
import app.models.ChangeReasonModel
import app.models.ExtraModel
import app.models.FactModel
import app.models.FactLogModel
import app.models.ExtraLogModel
import app.models.VisitLogModel
import app.models.LogModel
import app.models.SyncState
import app.models.VisitModel
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

class ChangeLogRecorder(
    private val visitLogStore: CountHolder,
    private val factLogStore: ProgressDao,
    private val extraLogStore: AckHolder,
    private val changeReasonLogStore: RepositoryMarker,
    private val uuidProvider: IdGenerator,
    private val timeWindow: Duration,
) : LogRecorder {

    override fun logVisit(visit: VisitModel) {
        logChange(visit, visitLogStore) { log, data -> VisitLogModel(log, data) }
    }

    override fun logFact(fact: FactModel, reason: ChangeReasonLogData?) {
        // The reason is not part of the logged copy; it is stored as its own record pointing at
        // this log id.
        val logId = logChange(fact, factLogStore) { log, data -> FactLogModel(log, data) }
        // With a null reason, only the fact log is written and no reason record is created.
        reason?.let {
            val reasonModel = ChangeReasonModel(
                uuidProvider.newUuid(), it.reason, SyncState.DRAFT,
                it.trialId, it.brameTorId, fact.id, logId
            )
            changeReasonLogStore.replaceAll(listOf(reasonModel))
        }
    }

    override fun logExtra(extra: ExtraModel) {
        logChange(extra, extraLogStore) { log, data -> ExtraLogModel(log, data) }
    }

    /**
     * Returns the id of the entry it wrote, so callers can attach records to it. When
     * resolveSource finds no earlier log, the id and version are null and the state defaults to
     * DRAFT, which always yields a fresh id at version 0.
     */
    private fun <T> logChange(
        data: T,
        store: FilterSource,
        buildLog: (LogEntry, T) -> LogModel
    ): String where T : Identifiable {
        // The timestamp used for the window check comes from the previously logged data, not from
        // the incoming one.
        val source = store.resolveSource(data.id)
        val model = buildLog(
            buildLogModel(source?.log?.id, data.id, source?.log?.version, source?.log?.state
                ?: SyncState.DRAFT, (source?.data as Identifiable?)?.timestamp), data
        )
        // The built entry is appended as a one-item list.
        store.addAll(listOf(model))
        return model.log.id
    }

    private fun buildLogModel(
        existingId: String?,
        dataId: String,
        version: Int?,
        state: SyncState,
        dataTimestamp: Instant?
    ): LogEntry {
        // Starting from -1 when there is no prior version makes a first entry come out as version
        // 0.
        val currentVersion = version ?: -1
        // Entries already preparing for sync or synced are never rewritten.
        val isFinalized = state in arrayOf(SyncState.PREPARING_FOR_SYNC, SyncState.SYNCED)
        // Example: with a 10 minute window, logged data stamped 3 minutes ago is inside the
        // window, while data stamped 15 minutes ago is not.
        val isAfterWindow = dataTimestamp != null && dataTimestamp > Clock.System.now().minus(timeWindow)
        // An unsynced entry changed after the window start is updated in place instead of getting a new version
        return if (!isFinalized && isAfterWindow && existingId != null) {
            // The reused entry keeps its version and is reset to DRAFT.
            LogEntry(existingId, dataId, currentVersion, SyncState.DRAFT)
        } else {
            // Example: a synced entry at version 2 produces a new id at version 3.
            LogEntry(uuidProvider.newUuid(), dataId, currentVersion + 1, SyncState.DRAFT)
        }
    }
}
