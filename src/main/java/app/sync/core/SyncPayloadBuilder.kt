/*
 * Collects every pending local change into one SyncDataRequest, with app version and device info
 * from the base request provider. Each write list is fetched, either with the database or through
 * the entity's own fetch, and mapped to its API record. History id lists and back-tokens are
 * filled only when history is requested, and facts and fact logs are always sent as empty lists.
 * Any failure during assembly surfaces as a single SyncPayloadException.
 */
package app.sync.core

import app.messages.android.ChangeReasonLogs
import app.request.BaseRequestProvider
import app.sync.contract.SyncRequestSource
import app.sync.error.SyncPayloadException
import app.sync.mapping.toDimensionWriteRecord
import app.sync.mapping.toFeedbackRecord
import app.sync.mapping.toPlotWriteRecord
import app.sync.mapping.toVisitLogRecord
import app.sync.mapping.toVisitRecord
import app.sync5.SyncDataRequest
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.sync.api.data.SyncBackToken
import com.belvania.fieldtrials.sync.api.data.SyncChangeReasonLog
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncVisit
import com.belvania.fieldtrials.sync.api.data.SyncVisitLog
import com.belvania.fieldtrials.sync.api.data.SyncWriteDimension
import com.belvania.fieldtrials.sync.api.data.SyncWriteFeedback
import com.belvania.fieldtrials.sync.api.data.SyncWritePlot

/**
 * Assembles the [SyncDataRequest] sent to the backend from the locally stored
 * pending changes.
 */
class SyncPayloadBuilder(
    private val baseRequestProvider: BaseRequestProvider,
    private val database: DatabaseOpenHelper
) : SyncRequestSource {

    /**
     * Builds the full sync payload. When [includeHistory] is false the four
     * history id lists and the back-tokens are empty.
     *
     * Any failure while collecting the data is reported as [SyncPayloadException].
     */
    override fun build(includeHistory: Boolean): SyncDataRequest {
        // The whole assembly sits in one try, so a failure in any fetch or mapping stops the build
        // and no partial request is returned.
        return try {
            val base = baseRequestProvider.getInfo()
            // Arguments are evaluated in the order written, so the fetches below run one after
            // another before the request object is created.
            SyncDataRequest(
                app_version = base.appVersion,
                device_info = base.device,
                write_dimensions = SyncWriteDimension.fetch(database).map { it.toDimensionWriteRecord() },
                write_facts = emptyList(),
                write_fact_logs = emptyList(),
                write_extras = SyncExtra.fetch(database).map { it.toApiModel() },
                write_extra_logs = SyncExtraLog.fetch(database).map { it.toApiModel() },
                write_visits = SyncVisit.fetch().map { it.toVisitRecord() },
                write_visit_logs = SyncVisitLog.fetch().map { it.toVisitLogRecord() },
                write_plots = SyncWritePlot
                    .fetch(database)
                    .map { it.toPlotWriteRecord() },
                write_change_reason_logs = SyncChangeReasonLog
                    .fetch()
                    .map { it.toApiModel() },
                write_feedbacks = SyncWriteFeedback
                    .fetch()
                    .map { it.toFeedbackRecord() },
                dim_history_log_ids = if (includeHistory) {
                    // The four history lists share the same includeHistory check: build(false)
                    // gives four empty lists and no back-tokens, while build(true) asks SyncStates
                    // for the ids of each ChangeReasonLogs kind.
                    SyncStates.allHistoryIds(ChangeReasonLogs.DIMENSION)
                } else emptyList(),
                fact_history_log_ids = if (includeHistory) {
                    SyncStates.allHistoryIds(ChangeReasonLogs.FACT)
                } else emptyList(),
                extra_history_log_ids = if (includeHistory) {
                    SyncStates.allHistoryIds(ChangeReasonLogs.EXTRA)
                } else emptyList(),
                visit_history_log_ids = if (includeHistory) {
                    SyncStates.allHistoryIds(ChangeReasonLogs.VISIT)
                } else emptyList(),
                write_backtokens = if (!includeHistory) emptyList() else SyncBackToken
                    .fetch(database)
                    .map { it.toApiModel() }
            )
        } catch (e: Throwable) {
            // Catches Throwable, so errors as well as exceptions become this one exception type,
            // which is built without the caught cause.
            throw SyncPayloadException()
        }
    }
}
