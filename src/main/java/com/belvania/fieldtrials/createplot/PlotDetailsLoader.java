/*
 * Loads in the background the new-plot view model for CreatePlotActivity, asking a
 * MeasurementItemsBuilder from Koin for the given template and dimension meta id.
 */
package com.belvania.fieldtrials.createplot;

import app.measurement.items.MeasurementItemsBuilder;
import app.plot.NewPlotViewModel;

import loaders.LoaderBase;

import base.BaseActivity;

import org.koin.java.KoinJavaComponent;

public class PlotDetailsLoader extends LoaderBase<NewPlotViewModel> {

    private String templateId;
    private String ddmId;

    PlotDetailsLoader(BaseActivity owner, String templateId, String newVarName) {
        super(owner);
        this.templateId = templateId;
        this.ddmId = newVarName;
    }

    /** The new-plot form on the template, from the store the measurement form reads its plots from. */
    @Override
    protected NewPlotViewModel loadData() {
        MeasurementItemsBuilder builder = KoinJavaComponent.get(MeasurementItemsBuilder.class);
        // ddmId holds the int the activity turned into text, so it parses back; non-numeric text
        // would throw NumberFormatException.
        return builder.loadNewPlot(this.templateId, Integer.parseInt(this.ddmId));
    }
}
