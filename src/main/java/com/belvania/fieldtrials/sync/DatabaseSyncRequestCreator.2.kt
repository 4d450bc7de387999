package com.belvania.fieldtrials.sync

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
import com.belvania.fieldtrials.sync.api.data.SyncBackToken
import com.belvania.fieldtrials.sync.api.data.SyncChangeReasonLog
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncFact
import com.belvania.fieldtrials.sync.api.data.SyncFactLog

/**
 * Helper functions for creating API requests from database models
 */

// Location data

fun GeoJSONPoint.toSyncDataRequestLocationAPIModel(): SyncDataRequestLocationAPIModel {
    // valid_at and location are optional, so validAt stays null rather than getting a default
    // time.
    return SyncDataRequestLocationAPIModel(
        coordinates = coordinates,
        hAccuracy = horizontal_accuracy,
        vAccuracy = vertical_accuracy,
        validAt = valid_at?.toKotlinxInstant()
    )
}

// Fact with payload

fun SyncFact.toSyncDataRequestFactAPIModel(): SyncDataRequestFactAPIModel {
    // The cast requires the wrapped fact to be a Fact; any other type throws ClassCastException
    // while the request is being built.
    return SyncDataRequestFactAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceId = reference_dim_id,
        date = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        deleted = deleted,
        treatmentId = treatment_id,
        location = location?.toSyncDataRequestLocationAPIModel(),
        dims = (fact as Fact).dimensions.toFactDimensionEntryAPIModel(),
        data = getFactMeasurementEntryAPIModel(),
        updatedAttrs = updated_attrs,
        userEmail = user_email
    )
}

/**
 * Same fields as the plain fact request, plus sourceId and version. The wrapped fact must be a
 * FactLog or the cast throws.
 */
fun SyncFactLog.toSyncDataRequestFactLogAPIModel(): SyncDataRequestFactLogAPIModel {
    return SyncDataRequestFactLogAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceId = reference_dim_id,
        date = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        deleted = deleted,
        treatmentId = treatment_id,
        location = location?.toSyncDataRequestLocationAPIModel(),
        dims = (fact as FactLog).dimensions.toFactDimensionEntryAPIModel(),
        data = getFactMeasurementEntryAPIModel(),
        updatedAttrs = updated_attrs,
        userEmail = user_email,
        sourceId = source_id,
        version = version
    )
}

// Extra resource with payload

fun SyncExtra.toSyncDataRequestExtraAPIModel(): SyncDataRequestExtraAPIModel {
    // A null comment is sent as an empty string. Unlike the log variant, dimensions are read from
    // extra without a cast.
    return SyncDataRequestExtraAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceId = reference_dim_id,
        date = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        deleted = deleted,
        comment = comment ?: "",
        extraData = file_name,
        factId = fact_id,
        measurementId = measurement_meta_id.toInt(),
        updatedAttrs = updated_attrs,
        userEmail = user_email,
        dims = extra.dimensions.toFactDimensionEntryAPIModel(),
        location = location?.toSyncDataRequestLocationAPIModel()
    )
}

/**
 * Mirrors the plain extra mapping but adds sourceId and version. The cast requires the wrapped
 * extra to be an ExtraLog.
 */
fun SyncExtraLog.toSyncDataRequestExtraLogAPIModel(): SyncDataRequestExtraLogAPIModel {
    return SyncDataRequestExtraLogAPIModel(
        id = id,
        datasetId = dataset_id,
        visitId = visit_id,
        referenceId = reference_dim_id,
        date = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        historyId = history_id,
        deleted = deleted,
        comment = comment ?: "",
        extraData = file_name,
        factId = fact_id,
        measurementId = measurement_meta_id.toInt(),
        updatedAttrs = updated_attrs,
        userEmail = user_email,
        dims = (extra as ExtraLog).dimensions.toFactDimensionEntryAPIModel(),
        location = location?.toSyncDataRequestLocationAPIModel(),
        sourceId = source_id,
        version = version
    )
}

// Change reason log

fun SyncChangeReasonLog.toChangeReasonLogAPIModel(): ChangeReasonLogAPIModel {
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
    // Field-for-field copy. Only permission_hash changes name, to permissionHash.
    return SyncToken(
        trial_id = this.trial_id,
        version = this.version,
        permissionHash = this.permission_hash
    )
}
