package sync.trial

import app.models.toDimensionAttributeValueModel
import app.models.DimensionModel
import app.models.SyncState
import kotlinx.datetime.Clock

/**
 * Server rows count as SYNCED. createdTimestamp is stamped at mapping time, so each call gives a different
 * value.
 */
internal fun SyncTrialDimensionAPIModel.toDomain() = DimensionModel(
    id = id,
    name = name,
    anonymizedCode = anonymizedCode,
    state = SyncState.SYNCED,
    createdTimestamp = Clock.System.now(),
    dimensionMetaId = dimensionMetaId,
    attributes = attributes.map { it.toDimensionAttributeValueModel() },
)
