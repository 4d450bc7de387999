/*
 * Creates and saves a dimension from a name and a dimension meta id.
 */
package com.belvania.fieldtrials.createplot

import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.utils.Dao

internal class DefaultDimensionCreator : DimensionCreator {
    override fun create(name: String, dimensionMetaId: String): Dimension {
        val dimensionDao = Dao.dimension
        // Strips leading and trailing spaces and control characters before the draft is built.
        val trimmedName = name.trim { it <= ' ' }
        val dimension = dimensionDao.createDraft(trimmedName, dimensionMetaId)
        Dao.dimension.create(dimension)
        return dimension
    }
}
