package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.elberix.evrivel.quicktrialscore.networking.models.request.FeedbackAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestFactLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.ExtraLog
import com.belvania.fieldtrials.backend.db.models.FactLog
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncFactLog
import com.belvania.fieldtrials.sync.api.data.SyncVisit
import com.belvania.fieldtrials.sync.api.data.SyncVisitLog
import com.belvania.fieldtrials.sync.api.data.SyncWriteFeedback
import com.belvania.fieldtrials.sync.api.data.SyncWritePlot
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate
import java.util.Date
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Throws ClassCastException unless fact is a FactLog, because only FactLog's dimensions are read
 * here.
 */
fun SyncFactLog.toSyncTrialRequestFactLogAPIModel(): SyncTrialRequestFactLogAPIModel = SyncTrialRequestFactLogAPIModel(
    id = id,
    datasetId = dataset_id.toInt(),
    visitId = visit_id,
    referenceDimensionId = reference_dim_id,
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    historyId = history_id,
    deleted = deleted,
    treatmentId = treatment_id,
    location = this.location?.toLocationAPIModel(),
    dimensions = (this.fact as FactLog).dimensions.toFactDimensionEntryAPIModel(),
    measurements = this.getFactMeasurementEntryAPIModel(),
    updatedAttributes = updated_attrs,
    userEmail = user_email,
    sourceId = source_id,
    version = version,
)

/**
 * A null comment is sent as "", and geoJsonObject is always null. Unlike the log variant, this
 * carries no sourceId or version.
 */
fun SyncExtra.toSyncTrialRequestExtraAPIModel(): SyncTrialRequestExtraAPIModel = SyncTrialRequestExtraAPIModel(
    id = id,
    datasetId = dataset_id.toInt(),
    visitId = visit_id,
    referenceDimensionId = reference_dim_id,
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    historyId = history_id,
    deleted = deleted,
    comment = comment ?: "",
    photoThumbnail = file_name,
    geoJsonObject = null,
    factId = fact_id,
    brameTorId = measurement_meta_id.toInt(),
    location = location?.toLocationAPIModel(),
    userEmail = user_email,
    dimensions = extra.dimensions.toFactDimensionEntryAPIModel(),
    updatedAttributes = updated_attrs,
)

/**
 * Produces one entry per map key, in the map's iteration order. An empty map yields an empty list.
 */
fun Map<DatasetDimensionMeta, IdOrDate>.toFactDimensionEntryAPIModel(): List<FactDimensionEntryAPIModel> = map {
    FactDimensionEntryAPIModel(dimension_id = it.key.dimensionMeta.id.toInt(), value_id = it.value.id)
}

/**
 * Throws ClassCastException unless extra is an ExtraLog. A null comment is sent as "", and
 * geoJsonObject is always null.
 */
fun SyncExtraLog.toSyncTrialRequestExtraLogAPIModel(): SyncTrialRequestExtraLogAPIModel = SyncTrialRequestExtraLogAPIModel(
    id = id,
    datasetId = dataset_id.toInt(),
    visitId = visit_id,
    referenceDimensionId = reference_dim_id,
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    historyId = history_id,
    deleted = deleted,
    comment = comment ?: "",
    photoThumbnail = file_name,
    geoJsonObject = null,
    factId = fact_id,
    brameTorId = measurement_meta_id.toInt(),
    location = location?.toLocationAPIModel(),
    userEmail = user_email,
    dimensions = (this.extra as ExtraLog).dimensions.toFactDimensionEntryAPIModel(),
    updatedAttributes = updated_attrs,
    sourceId = source_id,
    version = version,
)



/**
 * column_position is sent as position and range_position as positionRow. A null treatment_id stays
 * null.
 */
fun SyncWritePlot.toPlotAPIModel(): SyncDataRequestPlotAPIModel = SyncDataRequestPlotAPIModel(
    id = id,
    referenceDimensionId = reference_dim_id,
    name = name,
    customName = custom_name,
    number = number,
    position = this.column_position,
    positionRow = this.range_position,
    deleted = deleted,
    historyId = history_id,
    customerPlot = customer_plot,
    length = length.toInt(),
    dimensionIds = dimension_ids,
    trialId = trial_id,
    treatmentId = treatment_id?.toInt()
)

fun SyncWritePlot.toSyncTrialRequestPlotAPIModel(): SyncTrialRequestPlotAPIModel = SyncTrialRequestPlotAPIModel(
    id = id,
    referenceDimensionId = reference_dim_id,
    name = name,
    customName = custom_name,
    number = number,
    position = this.column_position,
    positionRow = this.range_position,
    deleted = deleted,
    historyId = history_id,
    customerPlot = customer_plot,
    length = length.toInt(),
    dimensionIds = dimension_ids,
    trialId = trial_id,
    treatmentId = treatment_id?.toInt()
)

/**
 * A null date is sent as null rather than a default.
 */
fun SyncVisit.toVisitAPIModel(): VisitAPIModel = VisitAPIModel(
    id = id,
    scheduledVisitId = scheduled_visit_id.toInt(),
    siteId = site_id,
    deleted = deleted,
    historyId = history_id,
    date = date?.toLocalDate(),
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    markedCompleted = marked_completed,
)

/**
 * Passes scheduled_visit_id through as it is, where toVisitAPIModel converts it with toInt().
 */
fun SyncVisitLog.toVisitLogAPIModel(): VisitLogAPIModel {
    val visitLog = this
    return VisitLogAPIModel(
        id = visitLog.id,
        scheduledVisitId = visitLog.scheduled_visit_id,
        siteId = visitLog.site_id,
        deleted = visitLog.deleted,
        historyId = visitLog.history_id,
        date = visitLog.date?.toLocalDate(),
        timestamp = visitLog.timestamp.toKotlinxInstant(),
        createdTimestamp = visitLog.created_timestamp.toKotlinxInstant(),
        sourceId = visitLog.source_id,
        version = visitLog.version
    )
}

/**
 * Unlike the other mappers, this sends a wall-clock LocalDateTime in the device's time zone with
 * no offset. For example, epoch millisecond 0 on a UTC+2 device becomes 1970-01-01T02:00.
 */
fun SyncWriteFeedback.toFeedbackAPIModel(): FeedbackAPIModel = FeedbackAPIModel(
    id = id,
    message = message,
    userEmail = user_email,
    createdTimestamp = Instant.fromEpochMilliseconds(this.created_timestamp.time)
        .toLocalDateTime(TimeZone.currentSystemDefault()),
)

@OptIn(ExperimentalEncodingApi::class)
fun ByteArray.toEncodedStringForRequestPayload(): String {
    // Uses the standard Base64 alphabet with padding, so every 3 input bytes become 4 characters.
    // A single byte still encodes to 4 characters ending in "==".
    return Base64.encode(this)
}

/**
 * Keeps the full millisecond precision that Date holds.
 */
fun Date.toKotlinxInstant(): Instant = Instant.fromEpochMilliseconds(this.time)

/**
 * The calendar day depends on the device's time zone. For example, 23:30 UTC is read as the next
 * day on a UTC+1 device.
 */
fun Date.toLocalDate(): LocalDate = toKotlinxInstant().toLocalDateTime(TimeZone.currentSystemDefault()).date

fun Date.toLocalDateTime(): LocalDateTime = toKotlinxInstant().toLocalDateTime(TimeZone.currentSystemDefault())
