/*
 * Drives a form for a treatment plot. Field 0 picks one of the trial's plot treatments, and fields
 * 1 to n map to the visible non-treatment dimension metas. The field count, labels and options
 * come from trialPlotDetailsProvider's list rather than the base visibleDatasetDimensionMetas.
 * Creating new values is refused for every field.
 */
package com.elberix.evrivel.quicktrialscore.plot

import co.touchlab.kermit.Logger

import com.elberix.evrivel.quicktrialscore.models.interfaces.DatasetDimensionMetaRepresentation
import com.elberix.evrivel.quicktrialscore.models.interfaces.GenericFieldRepresentation

class TreatmentPlotCreationDataProvider(
    private val trialPlotDetailsProvider: TrialPlotDetailsProvider,
    private val dimensionOptions: Map<String, List<GenericFieldRepresentation>>,
    datasetDimensionMetas: List<DatasetDimensionMetaRepresentation>,
    private val treatmentTitle: String
) : PlotCreationDataProvider(datasetDimensionMetas) {
    /**
     * numberOfFields reads this, which works only because the base fields list is built lazily
     * after this initializer has run.
     */
    val visibleNonTreatmentDatasetDimensionMetas = trialPlotDetailsProvider.nonTreatmentDatasetDimensionMetas.filterNot { it.dimensionMetaValue.isSite }

    override fun numberOfFields(): Int {
        // The extra slot is the treatment, so 3 metas give 4 fields, indexed 0 to 3.
        return visibleNonTreatmentDatasetDimensionMetas.size + 1
    }

    override fun fieldName(index: Int): String {
        // Index 0 returns the title without a meta lookup, so the shift below never sees it.
        if (isTreatmentOption((index))) return treatmentTitle
        return getDatasetDimensionMeta(index)?.dimensionMetaValue?.name ?: ""
    }

    override fun canCreateDimension(index: Int): Boolean {
        return false
    }

    override fun dimensionOptions(index: Int): List<GenericFieldRepresentation> {
        // Treatment choices come from the plots' treatments, not the dimension option map.
        if (isTreatmentOption(index)) return trialPlotDetailsProvider.plotTreatments
        return dimensionOptions[getDatasetDimensionMeta(index)?.idValue] ?: listOf()
    }

    private fun getDatasetDimensionMeta(index: Int): DatasetDimensionMetaRepresentation? {
        // Field 0 is the treatment, so dimension fields are shifted by one
        var adjustedIndex = index - 1

        // With 3 metas, index 4 becomes 3, which is out of range, so it is logged and null is
        // returned.
        return if (adjustedIndex in 0 until visibleNonTreatmentDatasetDimensionMetas.size)
            visibleNonTreatmentDatasetDimensionMetas[adjustedIndex]
        else {
            // The logged index is the shifted one, one less than the caller's index.
            Logger.e(IndexOutOfBoundsException("index: $adjustedIndex, size: ${visibleNonTreatmentDatasetDimensionMetas.size}")) { "index out of bound" }
            null
        }
    }

    private fun isTreatmentOption(index: Int): Boolean {
        return index == 0
    }
}
