/*
 * Assembles the sync request sent to the server from local database rows. create takes the app
 * version and device from the base request, fetches each record kind and maps every row to its API
 * model through the extension functions below, which share the location conversion for any
 * location that is present. When syncBack is true it also attaches all history ids for visits,
 * facts, extras and plots and the stored sync-back tokens; when false those five lists are empty.
 * Any throwable raised while fetching or mapping is replaced by a RequestException, so callers get
 * either a whole request or that exception.
 */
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
import com.elberix.evrivel.quicktrialscore.networking.models.request.ChangeReasonLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncToken
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestExtraLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestFactLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestLocationAPIModel
import com.belvania.fieldtrials.backend.db.models.ExtraLog
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.FactLog
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.getFactMeasurementEntryAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toFactDimensionEntryAPIModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toKotlinxInstant

/**
 * Holds no state beyond its two collaborators; the database helper is handed to most fetch calls,
 * while visits, visit logs, change reasons and feedback are fetched without it.
 */
class DatabaseSyncRequestCreator(
    private val baseRequestProvider: BaseRequestProvider,
    private val database: DatabaseOpenHelper
) : SyncRequestCreator {
    /**
     * Declared for Java callers; because the catch below wraps every Throwable, RequestException
     * is the only exception create lets out.
     */
    @Throws(RequestException::class)
    override fun create(syncBack: Boolean): SyncDataRequest {
        try {
            // Only appVersion and device are read from the base request; nothing else from it
            // reaches the sync request.
            val data = baseRequestProvider.getRequest()
            // Arguments run in the order written, so a failure in any fetch or mapper abandons the
            // whole request and nothing partial is returned. With syncBack false the five
            // sync-back lists stay empty, while all record lists are still built.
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
                feedbacks = SyncWriteFeedback.fetch().map { it.toFeedbackAPIModel() },
                syncBackVisits = if (syncBack) SyncStateUtils.allHistoryIds(Dao.visit) else listOf(),
                syncBackFacts = if (syncBack) SyncStateUtils.allHistoryIds(Dao.fact) else listOf(),
                syncBackExtras = if (syncBack) SyncStateUtils.allHistoryIds(Dao.extra) else listOf(),
                syncBackPlots = if (syncBack) SyncStateUtils.allHistoryIds(Dao.plot) else listOf(),
                syncBackTokens = if (syncBack) SyncBackToken.fetch(database).map { it.map() } else listOf()
            )
        } catch (e: Throwable) {
            // The caught throwable is not attached, so a failing fetch, mapper or cast all look
            // the same to callers and the cause is not kept.
            throw RequestException()
        }
    }
}

/**
 * Helper functions for creating API requests from database models
 */

// Location data

fun GeoJSONPoint.toSyncDataRequestLocationAPIModel(): SyncDataRequestLocationAPIModel {
    // valid_at and location are optional, so validUntil stays null rather than getting a default
    // time.
    return SyncDataRequestLocationAPIModel(
        coordinates = coordinates,
        horizontalAccuracy = horizontal_accuracy,
        verticalAccuracy = vertical_accuracy,
        validUntil = valid_at?.toKotlinxInstant()
    )
}

// Fact with payload

fun SyncFact.toSyncDataRequestFactAPIModel(): SyncDataRequestFactAPIModel {
    // Copies the fact row field for field, converting both timestamps with toKotlinxInstant and
    // the location only when present. Dimensions come from the fact property cast to Fact, so a
    // row whose fact is another type throws ClassCastException, which create turns into
    // RequestException. Measurements come from getFactMeasurementEntryAPIModel called on this row.
    return SyncDataRequestFactAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceDimensionId = reference_dim_id,
        timestamp = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        isDeleted = deleted,
        treatmentId = treatment_id,
        location = location?.toSyncDataRequestLocationAPIModel(),
        dimensions = (fact as Fact).dimensions.toFactDimensionEntryAPIModel(),
        measurements = getFactMeasurementEntryAPIModel(),
        updatedAttributes = updated_attrs,
        userEmail = user_email
    )
}

/**
 * Log counterpart of the fact mapper: the same fields plus sourceId and version, with dimensions
 * read from fact cast to FactLog instead of Fact.
 */
fun SyncFactLog.toSyncDataRequestFactLogAPIModel(): SyncDataRequestFactLogAPIModel {
    return SyncDataRequestFactLogAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceDimensionId = reference_dim_id,
        timestamp = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        isDeleted = deleted,
        treatmentId = treatment_id,
        location = location?.toSyncDataRequestLocationAPIModel(),
        dimensions = (fact as FactLog).dimensions.toFactDimensionEntryAPIModel(),
        measurements = getFactMeasurementEntryAPIModel(),
        updatedAttributes = updated_attrs,
        userEmail = user_email,
        sourceId = source_id,
        version = version
    )
}

// Extra resource with payload

fun SyncExtra.toSyncDataRequestExtraAPIModel(): SyncDataRequestExtraAPIModel {
    // A null comment is sent as an empty string, never as null. measurement_meta_id goes through
    // toInt() to fill brameTorId. Dimensions are read from extra directly, with no cast as in the
    // fact mappers.
    return SyncDataRequestExtraAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceDimensionId = reference_dim_id,
        timestamp = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        isDeleted = deleted,
        comment = comment ?: "",
        fileName = file_name,
        factId = fact_id,
        brameTorId = measurement_meta_id.toInt(),
        updatedAttributes = updated_attrs,
        userEmail = user_email,
        dimensions = extra.dimensions.toFactDimensionEntryAPIModel(),
        location = location?.toSyncDataRequestLocationAPIModel()
    )
}

/**
 * Log counterpart of the extra mapper: the same fields and the same empty-string comment rule,
 * plus sourceId and version. extra is cast to ExtraLog, so a row holding another type fails the
 * whole create call.
 */
fun SyncExtraLog.toSyncDataRequestExtraLogAPIModel(): SyncDataRequestExtraLogAPIModel {
    return SyncDataRequestExtraLogAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceDimensionId = reference_dim_id,
        timestamp = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        isDeleted = deleted,
        comment = comment ?: "",
        fileName = file_name,
        factId = fact_id,
        brameTorId = measurement_meta_id.toInt(),
        updatedAttributes = updated_attrs,
        userEmail = user_email,
        dimensions = (extra as ExtraLog).dimensions.toFactDimensionEntryAPIModel(),
        location = location?.toSyncDataRequestLocationAPIModel(),
        sourceId = source_id,
        version = version
    )
}

// Change reason log

fun SyncChangeReasonLog.toChangeReasonLogAPIModel(): ChangeReasonLogAPIModel {
    // measurement_meta_id is passed as brameTorId as it stands, without the toInt() the extra
    // mappers apply; all other fields are copied one to one.
    return ChangeReasonLogAPIModel(
        id = this.id,
        factLogId = this.fact_log_id,
        factId = this.fact_id,
        brameTorId = this.measurement_meta_id,
        trialId = this.trial_id,
        reason = this.reason
    )
}

// Sync token

fun SyncBackToken.map(): SyncToken {
    // Field-for-field copy: trial_id becomes id and permission_hash becomes hash.
    return SyncToken(
        id = this.trial_id,
        version = this.version,
        hash = this.permission_hash
    )
}
