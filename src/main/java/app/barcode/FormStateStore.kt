/*
 * Keeps two independent StateFlows for a form screen: render replaces the whole Form snapshot and
 * showCell replaces the selected Cell, while observers read them through getState and getOptions.
 * Neither call touches the other flow, and both start at null.
 */
package app.barcode

import app.chart.FactLocationModel
import app.models.FactMeasurementModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import overview.models.ColumnKey
import overview.models.TrialPlotKey

/**
 * Holds what a form screen shows: the whole form in state, and the one selected cell with its
 * options. clearSelection drops the selected cell and leaves the form as it is.
 */
class FormStateStore : FormView {

    /**
     * A data class, so the StateFlow skips a render whose Form equals the current one.
     */
    data class Form(
        val name: String,
        val columnKeys: List<ColumnKey>,
        val siteName: String,
        val plotValues: Map<TrialPlotKey, String>,
        val measurementValues: Map<Int, List<FactMeasurementModel>>,
        val defaultVisitDates: List<String>,
        val activeTrial: FactLocationModel
    )

    data class Cell(
        val row: Int,
        val name: String,
        val columnKey: ColumnKey,
        val trialPlot: TrialPlotKey,
        val value: FactMeasurementModel,
        val visitDates: List<String>,
        val options: Map<String, String>
    )

    private val state = MutableStateFlow<Form?>(null)
    /**
     * Holds the selected Cell despite its name; it is null before the first showCell and after
     * clearSelection.
     */
    private val options = MutableStateFlow<Cell?>(null)

    override fun render(
        name: String,
        columnKeys: List<ColumnKey>,
        siteName: String,
        plotValues: Map<TrialPlotKey, String>,
        measurementValues: Map<Int, List<FactMeasurementModel>>,
        defaultVisitDates: List<String>,
        activeTrial: FactLocationModel
    ) {
        state.value = Form(name, columnKeys, siteName, plotValues, measurementValues, defaultVisitDates, activeTrial)
    }

    /**
     * Returned as a read-only StateFlow, so only this store's methods change the selection.
     */
    override fun getOptions(): StateFlow<Cell?> = options

    override fun clearSelection() {
        options.value = null
    }

    override fun showCell(
        row: Int,
        name: String,
        columnKey: ColumnKey,
        trialPlot: TrialPlotKey,
        value: FactMeasurementModel,
        visitDates: List<String>,
        options: Map<String, String>
    ) {
        // this.options is needed because the options parameter, the cell's map, shadows the field.
        this.options.value = Cell(row, name, columnKey, trialPlot, value, visitDates, options)
    }

    override fun getState(): StateFlow<Form?> = state
}
