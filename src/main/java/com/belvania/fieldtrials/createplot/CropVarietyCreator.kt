/*
 * Wraps another DimensionCreator. After that creator makes the dimension, it records the dimension
 * as a variety of a fixed crop.
 */
package com.belvania.fieldtrials.createplot

import com.belvania.fieldtrials.backend.db.models.CropVariety
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.utils.Dao

internal class CropVarietyCreator(
    private val cropId: String,
    private val simpleDimensionCreator: DimensionCreator
) : DimensionCreator {
    override fun create(name: String, dimensionMetaId: String): Dimension {
        val dimension = simpleDimensionCreator.create(name, dimensionMetaId)
        val cropVariety = CropVariety()
        // A bare Dimension that carries only the crop id is enough to reference the crop from the
        // CropVariety row.
        val parent = Dimension()
        parent.id = cropId
        cropVariety.crop = parent
        cropVariety.dimension = dimension
        Dao.cv.create(cropVariety)
        return dimension
    }
}
