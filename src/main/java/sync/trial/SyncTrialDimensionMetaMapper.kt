/*
 * Copies a trial-sync dimension meta into DimensionMetaModel, field for field.
 */
package sync.trial

import app.models.DimensionMetaModel

internal fun SyncTrialDimensionMetaAPIModel.toDomain() = DimensionMetaModel(
    id = id,
    name = name,
    slug = slug,
    isDate = isDate,
)
