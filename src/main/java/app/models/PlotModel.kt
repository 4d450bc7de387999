/*
 * Immutable plot in a trial dataset: name, number, length, an optional column and row position,
 * sync state, custom-name, customer and deleted flags, optional history, reference dimension and
 * treatment ids, its entry dimensions, and the trial and dataset ids.
 */
package app.models


data class PlotModel(val id: String,
                     val name: String,
                     val number: Int,
                     val length: Int,
                     val columnPosition: Int?,
                     val rowPosition: Int?,
                     val state: SyncState,
                     val hasCustomName: Boolean,
                     val isCustomerPlot: Boolean,
                     val isDeleted: Boolean,
                     val historyId: String?,
                     val referenceDimensionId: String?,
                     val treatmentId: String?,
                     val dimensions: List<EntryDimensionModel>,
                     val trialId: Int,
                     val datasetId: Int
) : Model
