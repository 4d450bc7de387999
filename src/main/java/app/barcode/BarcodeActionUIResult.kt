/*
 * Holds one result: a column key, a trial plot key, a target value and an optional location.
 */
package app.barcode

import app.chart.FactLocationModel
import overview.models.ColumnKey
import overview.models.TrialPlotKey

data class BarcodeActionUIResult(
    val columnKey: ColumnKey,
    val plotKey: TrialPlotKey,
    val targetValue: String,
    val location: FactLocationModel?
)
