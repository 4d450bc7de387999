package com.belvania.fieldtrials.createplot

import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.utils.Dao

internal class DefaultDimensionCreator : DimensionCreator {
    override fun create(name: String, dimensionMetaId: String): Dimension {
        val dimensionDao = Dao.dimension
        // Drops leading and trailing chars up to space, so " Maize\n" becomes "Maize".
        val _value = name.trim { it <= ' ' }
        val cv = dimensionDao.createDraft(_value, dimensionMetaId)
        Dao.dimension.create(cv)
        return cv
    }
}
