/*
 * Copies a DimensionMeta row field by field into a DimensionMetaModel.
 */
package app.facts

import app.models.DimensionMetaModel
import app.trial3.DimensionMeta

fun DimensionMeta.toRecord() = DimensionMetaModel(
    id = id,
    name = name,
    slug = slug,
    isDate = isDate,
)
