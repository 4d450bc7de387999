/*
 * Wraps an EntryDimensionModel with its dimension name and an optional anonymized code.
 */
package app.inappmessaging.storage

import app.models.EntryDimensionModel

data class TrialPlotDimension(
    val plotDimension: EntryDimensionModel,
    val dimensionName: String,
    val anonymizedCode: String?,
)
