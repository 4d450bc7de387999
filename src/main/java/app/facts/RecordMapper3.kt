package app.facts

import app.models.DimensionMetaModel
import app.trial3.DimensionMeta2

/**
 * Copies each column unchanged; no field is derived or defaulted.
 */
fun DimensionMeta2.toRecord() = DimensionMetaModel(
    id = id,
    name = name,
    slug = slug,
    isDate = isDate,
)
