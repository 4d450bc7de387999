/*
 * Holds a trial plot's treatment fields and dimensions. At construction it derives two views of
 * the dataset dimension metas: the list without the metas already used by a treatment dimension,
 * and a lookup by idValue.
 */
package app.plot

import app.dataset.dimension.DatasetDimensionMeta2
import app.dataset.dimension.FieldDescriptor
import app.models.TreatmentDimensionModel

data class TrialPlotDetailsProvider(
        val treatments: List<FieldDescriptor>,
        val treatmentDimensions: List<TreatmentDimensionModel>,
        private val datasetDimensionMetas: List<DatasetDimensionMeta2>
) {

    val filteredDatasetDimensionMetas: List<DatasetDimensionMeta2>
    val datasetDimensionMetasById: Map<String, DatasetDimensionMeta2>

    init {
        // Each idValue is converted with toInt before matching, so "7" is dropped when a treatment
        // dimension references meta 7.
        val existingDatasetDimensions = treatmentDimensions.map { it.datasetDimensionMetaId }
        // Keep only the dataset dimension metas that are not already used as treatment dimensions
        filteredDatasetDimensionMetas = datasetDimensionMetas.filter { it.idValue.toInt() !in existingDatasetDimensions }
        // Built from the full list, so filtered-out metas can still be found; a repeated idValue
        // keeps the last one.
        datasetDimensionMetasById = datasetDimensionMetas.associateBy { it.idValue }
    }

}
