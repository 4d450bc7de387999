/*
 * Bundles one trial with a scheduled-visit flag, an optional master DatasetWithDetails, a list of
 * datasets, and dimension metas grouped by brameTor id.
 */
package app.chart

import app.models.DimensionMetaModel
import app.models.TrialModel

data class TrialAndDatasetDetails(
    val trial: TrialModel,
    val hasScheduledVisit: Boolean,
    val masterDatasetWithDetails: DatasetWithDetails?,
    val datasetsWithDetails: List<DatasetWithDetails>,
    val brameTorIdToDimensionMetas: Map<Int, List<DimensionMetaModel>>
)
