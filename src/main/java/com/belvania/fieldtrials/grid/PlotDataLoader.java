/*
 * Supplies the grid activity's loader. loadData asks a GridDataBuilder, resolved from Koin when
 * the loader is built, to make a DatasetGridPair for the dataset id and dimension ids given at
 * construction.
 */
package com.belvania.fieldtrials.grid;

import androidx.annotation.NonNull;

import java.util.List;

import base.BaseActivity;
import loaders.LoaderBase;
import org.koin.java.KoinJavaComponent;
import app.plot.DatasetGridPair;
import app.plot.GridDataBuilder;

class PlotDataLoader extends LoaderBase<DatasetGridPair> {
    private final int datasetId;
    private final List dimensionIds;
    private final GridDataBuilder repository;

    PlotDataLoader(@NonNull BaseActivity context, int datasetId, List dimensionIds) {
        super(context);
        this.repository = (GridDataBuilder) KoinJavaComponent.inject(GridDataBuilder.class).getValue();
        this.datasetId = datasetId;
        this.dimensionIds = dimensionIds;
    }

    @NonNull
    @Override
    protected DatasetGridPair loadData() {
        // The ids are passed on unchanged, so a list missing from the intent reaches the builder
        // as null.
        return this.repository.createGridData(this.datasetId, this.dimensionIds);
    }
}
