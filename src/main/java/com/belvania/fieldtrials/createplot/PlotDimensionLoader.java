/*
 * Runs CreatePlotData.fetch through the DatabaseLoader base class, using the plot id and dataset
 * dimension meta id captured at construction; any exception from fetch propagates out of load.
 */
package com.belvania.fieldtrials.createplot;

import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.views.loaders.DatabaseLoader;

public class PlotDimensionLoader extends DatabaseLoader<CreatePlotData> {
    private String plotId;
    private String ddmId;

    PlotDimensionLoader(BaseActivity context, String plotId, String ddmId) {
        super(context);
        this.plotId = plotId;
        this.ddmId = ddmId;
    }

    @Override
    protected CreatePlotData load() throws Exception {
        return CreatePlotData.fetch(plotId, ddmId);
    }
}
