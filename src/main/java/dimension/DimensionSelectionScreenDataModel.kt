/*
 * Holds the read-only inputs that the dimension selection screen is built from, filled in one pass
 * by DimensionSelectionDataLoader.
 */
package dimension

import app.chart.DatasetWithDetails
import app.models.TrialModel
import app.trial3.ScheduledObservation

/**
 * plotDimensionMetaIdToOrder is empty, never null, when the trial has no set size.
 */
data class DimensionSelectionScreenDataModel(val trial: TrialModel,
                                        val datasetWithDetails: DatasetWithDetails,
                                        val scheduledObservations: List<ScheduledObservation>,
                                        val plotDimensionMetaIdToOrder: Map<Int, Int>,
                                        val requiredDimensionCountPerDatasetDimensionMetaId: Map<Int, Int>)
