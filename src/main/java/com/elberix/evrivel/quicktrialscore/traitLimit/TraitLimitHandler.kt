/*
 * Contract for reading a dataset's trait limits and the ids of plots that are disabled by the
 * enabled dimension and order pairs.
 */
package com.elberix.evrivel.quicktrialscore.traitLimit

import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResult

interface TraitLimitHandler {

    fun getTraitLimits(datasetId: String): List<TraitLimitQueryResult>

    fun getDisabledPlotIds(datasetId: String, enableDimensionAndOrderPairs: List<DimensionWithOrder>): List<String>
}
