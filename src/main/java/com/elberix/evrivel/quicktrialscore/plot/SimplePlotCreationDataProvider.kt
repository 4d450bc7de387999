/*
 * Maps each visible non-site dimension meta to one form field in the same order, so field i reads
 * visibleDatasetDimensionMetas[i]. Options are looked up by the meta's id. An out-of-range index
 * is logged and gives an empty label, no options and no create permission.
 */
package com.elberix.evrivel.quicktrialscore.plot

import co.touchlab.kermit.Logger

import com.elberix.evrivel.quicktrialscore.models.interfaces.DatasetDimensionMetaRepresentation
import com.elberix.evrivel.quicktrialscore.models.interfaces.GenericFieldRepresentation

class SimplePlotCreationDataProvider(
    private val dimensionOptions: Map<String, List<GenericFieldRepresentation>>,
    datasetDimensionMetas: List<DatasetDimensionMetaRepresentation>
) : PlotCreationDataProvider(datasetDimensionMetas) {
    override fun numberOfFields(): Int {
        return visibleDatasetDimensionMetas.size
    }

    override fun fieldName(index: Int): String {
        return getDatasetDimensionMeta(index)?.dimensionMetaValue?.name ?: ""
    }

    override fun canCreateDimension(index: Int): Boolean {
        // Comparing with false makes a bad index, whose meta is null, return false instead of
        // true; only non-replication dimensions allow creation.
        return getDatasetDimensionMeta(index)?.dimensionMetaValue?.isReplication == false
    }

    override fun dimensionOptions(index: Int) : List<GenericFieldRepresentation> {
        // A bad index or an id with no map entry yields an empty list.
        return dimensionOptions[getDatasetDimensionMeta(index)?.idValue] ?: listOf()
    }

    private fun getDatasetDimensionMeta(index: Int): DatasetDimensionMetaRepresentation? {
        // With no visible metas the range is empty, so every index takes the logging branch.
        return if (index in 0 until visibleDatasetDimensionMetas.size)
            visibleDatasetDimensionMetas[index]
        else {
            Logger.e(IndexOutOfBoundsException("index: $index, size: ${visibleDatasetDimensionMetas.size}")) { "index out of bound" }
            null
        }
    }
}
