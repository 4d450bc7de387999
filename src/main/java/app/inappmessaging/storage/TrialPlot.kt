/*
 * Bundles a PlotModel with its dimensions, its display name, and optional reference dimension and
 * treatment names.
 */
package app.inappmessaging.storage

import app.models.PlotModel

data class TrialPlot(
    val plot: PlotModel,
    val dimensions: List<TrialPlotDimension>,
    val displayName: String,
    val referenceDimensionName: String?,
    val treatmentName: String?,
)
