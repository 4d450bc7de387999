package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.AttributeType

/**
 * Column adapters of the DimensionAttribute table: type is stored as text, attributeMetaId as Long.
 */
class AttributeAdapters(
    val typeAdapter: ColumnAdapter<AttributeType, String>,
    val attributeMetaIdAdapter: ColumnAdapter<Int, Long>,
)
