/*
 * Contract for creating a named dimension under a dimension meta.
 */
package com.belvania.fieldtrials.createplot

import com.belvania.fieldtrials.backend.db.models.Dimension

interface DimensionCreator {
    fun create(name: String, dimensionMetaId: String): Dimension
}
