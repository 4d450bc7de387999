/*
 * Gathers the treatment data a plot form needs from the trial's plots. It fetches the treatments
 * the plots reference, then those treatments' dimensions. Dimension metas that a treatment
 * dimension points to are left out of the non-treatment list. Each property is computed once at
 * construction, in declaration order, because each one uses the one before it.
 */
package com.elberix.evrivel.quicktrialscore.plot

import com.elberix.evrivel.quicktrialscore.dataProvider.TreatmentDimensionProvider
import com.elberix.evrivel.quicktrialscore.dataProvider.TreatmentProvider
import com.elberix.evrivel.quicktrialscore.models.TreatmentDimensionModel
import com.elberix.evrivel.quicktrialscore.models.interfaces.DatasetDimensionMetaRepresentation
import com.elberix.evrivel.quicktrialscore.models.interfaces.PlotRepresentation
import com.elberix.evrivel.quicktrialscore.models.interfaces.TreatmentRepresentation

class TrialPlotDetailsProvider(
    treatmentProvider: TreatmentProvider,
    treatmentDimensionProvider: TreatmentDimensionProvider,
    plots: List<PlotRepresentation>,
    datasetDimensionMetas: List<DatasetDimensionMetaRepresentation>
) {
    /**
     * Plots with no treatment or treatment id are skipped.
     */
    val plotTreatments: List<TreatmentRepresentation> = treatmentProvider.getTreatments(plots.mapNotNull { it.treatmentValue?.idValue })

    /**
     * When no plot has a treatment, the provider call is skipped and no meta is excluded below.
     */
    val treatmentDimensions: List<TreatmentDimensionModel> = if (plotTreatments.isEmpty()) listOf() else treatmentDimensionProvider.getTreatmentDimensions(plotTreatments.map { it.idValue })
    /**
     * For metas A, B and C with a treatment dimension pointing at B, this gives A and C; site
     * metas remain and are filtered by the caller.
     */
    val nonTreatmentDatasetDimensionMetas = datasetDimensionMetas.filter {
        !treatmentDimensions.any { treatmentDimension -> treatmentDimension.datasetDimensionMetaId == it.idValue }
    }

    /**
     * Covers treatment metas as well; associateBy keeps the last meta when ids repeat.
     */
    val idToDatasetDimensionMeta: Map<String, DatasetDimensionMetaRepresentation> = datasetDimensionMetas.associateBy { it.idValue }
}
