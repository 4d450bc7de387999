package app.sync.core

import app.sync.mapping.toAttributeValues
import app.sync.mapping.toTimestamp
import app.sync5.SyncDataRequestExtraLogApiModel
import app.sync5.SyncDataRequestExtraModel
import app.sync5.SyncDataRequestLocation
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.sync.api.data.SyncBackToken
import com.belvania.fieldtrials.sync.api.data.SyncChangeReasonLog
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import networking.request.BackTokenApiModel
import networking.request.ChangeReasonLogApiModel

/** Maps a change-reason log entity to its API model. */
fun SyncChangeReasonLog.toApiModel() = ChangeReasonLogApiModel(
    id = this.id,
    fact_log_id = this.fact_log_id,
    fact_id = this.fact_id,
    measurement_meta_id = this.measurement_meta_id,
    trial_id = this.trial_id,
    reason = this.reason
)

/** Maps an extra entity to its API model. */
fun SyncExtra.toApiModel() = SyncDataRequestExtraModel(
    id = this.id,
    dataset_id = this.dataset_id,
    visit_id = this.visit_id,
    reference_dim_id = this.reference_dim_id,
    timestamp = this.timestamp.toTimestamp(),
    created_timestamp = this.created_timestamp.toTimestamp(),
    history_id = this.history_id,
    deleted = this.deleted,
    comment = this.comment ?: "",
    file_name = this.file_name,
    fact_id = this.fact_id,
    measurement_meta_id = this.measurement_meta_id?.toInt(),
    updated_attrs = this.updated_attrs,
    user_email = this.user_email,
    dimension_attrs = this.extra.dimensions.toAttributeValues(),
    location = this.location?.toApiModel()
)

/** Maps an extra-log entity to its API model. */
fun SyncExtraLog.toApiModel() = SyncDataRequestExtraLogApiModel(
    id = this.id,
    dataset_id = this.dataset_id,
    visit_id = this.visit_id,
    reference_dim_id = this.reference_dim_id,
    timestamp = this.timestamp.toTimestamp(),
    created_timestamp = this.created_timestamp.toTimestamp(),
    history_id = this.history_id,
    deleted = this.deleted,
    comment = this.comment ?: "",
    file_name = this.file_name,
    fact_id = this.fact_id,
    measurement_meta_id = this.measurement_meta_id?.toInt(),
    updated_attrs = this.updated_attrs,
    user_email = this.user_email,
    dimension_attrs = this.extra.dimensions.toAttributeValues(),
    location = this.location?.toApiModel(),
    source_id = this.source_id,
    version = this.version
)

/** Maps a GeoJSON point to the sync location model. */
fun GeoJSONPoint.toApiModel() = SyncDataRequestLocation(
    coordinates = this.coordinates,
    horizontal_accuracy = this.horizontal_accuracy,
    vertical_accuracy = this.vertical_accuracy,
    valid_until = this.valid_at?.toTimestamp()
)

/** Maps a sync back-token row to its API model. */
fun SyncBackToken.toApiModel() = BackTokenApiModel(
    trial_id = this.trial_id,
    version = this.version,
    permission_hash = this.permission_hash
)
