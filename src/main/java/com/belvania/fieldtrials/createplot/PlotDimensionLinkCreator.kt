/*
 * Links a dimension to the plot dimension metas of one trial by delegating to the dimension DAO.
 */
package com.belvania.fieldtrials.createplot

import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.utils.Dao

internal class PlotDimensionLinkCreator(private val trialId: String) {
    fun create(dimension: Dimension) {
        Dao.dimension.addToPlotDDMInTrial(dimension, trialId)
    }
}
