/*
 * Lays out a row of read-only cells for trial plots. Cell 0 is the treatment, and the rest are the
 * provider's filtered non-site dimension metas. The treatment's label comes from the message
 * resolver and its options from the provider's treatments. Other cells use meta names as labels
 * and take options from the map keyed by meta id. The class also exposes the provider's metas by
 * id and the plots for a treatment.
 */
package app.plot

import app.core.MessageKey
import app.core.MessageResolver
import app.dataset.dimension.DatasetDimensionMeta2
import app.dataset.dimension.FieldDescriptor
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

class TrialPlotGridModel(
    private val trialPlotDetailsProvider: TrialPlotDetailsProvider,
    private val stringProvider: MessageResolver,
    private val dimensionOptions: Map<Int, List<FieldDescriptor>>,
    datasetDimensionMetas: List<DatasetDimensionMeta2>,
    siteId: String,
) : DimensionGridModel(datasetDimensionMetas, siteId) {

    /**
     * Taken from the provider's filtered metas, not the constructor's list, so cell count and
     * lookups can differ from nonSiteMetas.
     */
    val filteredNonSiteMetas = trialPlotDetailsProvider.filteredDatasetDimensionMetas.filter {
        !it.dimensionMetaValue.isSite
    }

    // Index 0 is the treatment cell, so dimension cells are shifted by one
    private fun getDimensionMetaAt(index: Int): DatasetDimensionMeta2? {
        val modifiedIndex = index - 1
        if (modifiedIndex in 0..<filteredNonSiteMetas.size) {
            return filteredNonSiteMetas[modifiedIndex]
        }
        val logger = Logger
        // The message reports the shifted index, so index 4 with 3 metas shows index 3.
        val exception = IndexOutOfBoundsException("index: $modifiedIndex, size: ${filteredNonSiteMetas.size}")
        val tag = logger.tag
        val severity = Severity.Error
        // Only logged when the configured minimum severity allows errors
        if (logger.config.minSeverity <= severity) {
            logger.processLog(severity, tag, exception, "index out of bound")
        }
        return null
    }

    private fun isTreatmentIndex(index: Int) = index == 0

    /**
     * One more than the metas, for the treatment cell; for example, 3 filtered metas give 4 cells.
     */
    override fun getCellCount(): Int = filteredNonSiteMetas.size + 1

    override fun isEditable(index: Int): Boolean = false

    override fun getOptions(index: Int): List<FieldDescriptor> {
        return if (isTreatmentIndex(index)) {
            trialPlotDetailsProvider.treatments
        } else {
            dimensionOptions[getDimensionMetaAt(index)?.idValue?.toInt()] ?: emptyList()
        }
    }

    override fun getLabel(index: Int): String {
        return if (isTreatmentIndex(index)) {
            stringProvider.getString(MessageKey.TREATMENT)
        } else {
            getDimensionMetaAt(index)?.dimensionMetaValue?.name ?: ""
        }
    }

    fun getTrialPlotMap() = trialPlotDetailsProvider.datasetDimensionMetasById

    fun getPlotsForTreatment(treatmentId: String) =
        trialPlotDetailsProvider.treatmentDimensions.filter { it.treatmentId == treatmentId }
}
