/*
 * Declares a view contract for a measurement form: render draws a named form from column keys,
 * plot values, measurements, visit dates and the active trial, showCell opens one cell with its
 * options, and options and state are exposed as flows.
 */
package app.barcode;

import kotlinx.coroutines.flow.Flow;

import app.chart.FactLocationModel;

import app.models.FactMeasurementModel;

import java.util.List;
import java.util.Map;

import overview.models.ColumnKey;
import overview.models.TrialPlotKey;

public interface FormView {
    void render(String name, List<ColumnKey> columnKeys, String siteName, Map<TrialPlotKey, String> plotValues, Map<Integer, List<FactMeasurementModel>> measurementValues, List<String> defaultVisitDates, FactLocationModel activeTrial);
    Flow getOptions();

    void clearSelection();

    void showCell(int row, String name, ColumnKey columnKey, TrialPlotKey trialPlot, FactMeasurementModel value, List<String> visitDates, Map<String, String> options);

    Flow getState();
}
