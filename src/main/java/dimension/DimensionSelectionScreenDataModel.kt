package dimension

import app.chart.DatasetWithDetails
import app.models.TrialModel

/**
 * Bundle handed to PlotExtrasEditor; plotDimensionMetaIdToOrder is empty when the trial has no set
 * size.
 */
data class DimensionSelectionScreenDataModel(val trial: TrialModel,
                                        val datasetWithDetails: DatasetWithDetails<PlotDimensionModel>,
                                        val scheduledObservations: List<ScheduledObservationModel>,
                                        val plotDimensionMetaIdToOrder: Map<Int, Int>,
                                        val requiredDimensionCountPerDatasetDimensionMetaId: Map<Int, Int>)
