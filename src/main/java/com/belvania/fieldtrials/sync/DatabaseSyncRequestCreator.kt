package com.belvania.fieldtrials.sync

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toDimensionAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toFeedbackAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toPlotAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toVisitAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toVisitLogAPIModel
import com.belvania.fieldtrials.sync.api.data.SyncBackToken
import com.belvania.fieldtrials.sync.api.data.SyncChangeReasonLog
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncFact
import com.belvania.fieldtrials.sync.api.data.SyncFactLog
import com.belvania.fieldtrials.sync.api.data.SyncVisit
import com.belvania.fieldtrials.sync.api.data.SyncVisitLog
import com.belvania.fieldtrials.sync.api.data.SyncWriteDimension
import com.belvania.fieldtrials.sync.api.data.SyncWriteFeedback
import com.belvania.fieldtrials.sync.api.data.SyncWritePlot
import com.belvania.fieldtrials.sync.exceptions.RequestException
import com.belvania.fieldtrials.sync.infrastructure.SyncRequestCreator
import com.belvania.fieldtrials.utils.Dao

/**
 * Builds one SyncDataRequest from the pending local rows of every synced type. The app version and
 * device come from baseRequestProvider.
 */
class DatabaseSyncRequestCreator(
    private val baseRequestProvider: BaseRequestProvider,
    private val database: DatabaseOpenHelper
) : SyncRequestCreator {
    /**
     * Reading the database, mapping rows and building the base request all share one failure path.
     */
    @Throws(RequestException::class)
    override fun create(syncBack: Boolean): SyncDataRequest {
        try {
            val data = baseRequestProvider.request
            // Pending changes are always sent. The id histories and sync-back tokens are sent only
            // when syncBack is true; otherwise those fields are empty lists, never null.
            return SyncDataRequest(
                appVersion = data.appVersion,
                device = data.device,
                dimensions = SyncWriteDimension.fetch(database).map { it.toDimensionAPIModel() },
                facts = SyncFact.fetch(database).map { it.toSyncDataRequestFactAPIModel() },
                factLogs = SyncFactLog.fetch(database).map { it.toSyncDataRequestFactLogAPIModel() },
                extras = SyncExtra.fetch(database)
                    .map { it.toSyncDataRequestExtraAPIModel() },
                extraLogs = SyncExtraLog.fetch(database)
                    .map { it.toSyncDataRequestExtraLogAPIModel() },
                visits = SyncVisit.fetch().map { it.toVisitAPIModel() },
                visitLogs = SyncVisitLog.fetch().map { it.toVisitLogAPIModel() },
                plots = SyncWritePlot.fetch(database).map { it.toPlotAPIModel() },
                changeReasonLogs = SyncChangeReasonLog.fetch().map { it.toChangeReasonLogAPIModel() },
                feedback = SyncWriteFeedback.fetch().map { it.toFeedbackAPIModel() },
                visitIdHistory = if (syncBack) SyncStateUtils.allHistoryIds(Dao.visit) else listOf(),
                factIdHistory = if (syncBack) SyncStateUtils.allHistoryIds(Dao.fact) else listOf(),
                extraIdHistory = if (syncBack) SyncStateUtils.allHistoryIds(Dao.extra) else listOf(),
                plotIdHistory = if (syncBack) SyncStateUtils.allHistoryIds(Dao.plot) else listOf(),
                syncBackToken = if (syncBack) SyncBackToken.fetch(database).map { it.map() } else listOf()
            )
        } catch (e: Throwable) {
            // Every Throwable, Errors included, is reported to the caller as a RequestException
            // built with no arguments.
            throw RequestException()
        }
    }
}
