/*
 * Gathers, in one synchronous call, everything needed to create a plot from an existing plot. This
 * covers the template plot, its trial's master dataset with dimension metas and trait limits
 * loaded, the chosen dataset dimension meta from that master dataset, and the dimensions offered
 * for it. fetch runs the queries in order and wraps the results in this holder with public fields.
 */
package com.belvania.fieldtrials.createplot;

import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.List;

public class CreatePlotData {
    public Plot plotTemplate;
    public Dataset masterDataset;
    public DatasetDimensionMeta ddm;
    public List<Dimension> dimensions;

    private CreatePlotData(Dataset masterDataset, Plot plotTemplate, DatasetDimensionMeta ddm,
            List<Dimension> dimensions) {
        this.masterDataset = masterDataset;
        this.plotTemplate = plotTemplate;
        this.ddm = ddm;
        this.dimensions = dimensions;
    }

    public static CreatePlotData fetch(String plotId, String ddmId) throws SQLException {
        Plot plotTemplate = Dao.plot.queryForId(plotId);
        Dataset masterDataset = Dao.dataset.getMaster(plotTemplate.trial.getId());
        masterDataset.fetchDatasetDimensionMetas();
        masterDataset.fetchTraitLimits();
        Dao.dm.queryByDatasetDimensionMeta(masterDataset);
        // Attached before getForCustomerPlot so the template carries the loaded master dataset.
        plotTemplate.dataset = masterDataset;
        DatasetDimensionMeta selectedDimensionMeta = Dao.ddm.queryForId(ddmId);
        // Uses the master dataset's own meta for the same dimension meta as the row loaded by
        // ddmId; Iterables.find throws NoSuchElementException when the master dataset has no such
        // meta.
        DatasetDimensionMeta ddm = Iterables.find(masterDataset.getDatasetDimensionMetas(),
                meta -> meta.dimensionMeta.id.equals(selectedDimensionMeta.dimensionMeta.getId()));
        List<Dimension> dimensions = Dao.dimension.getForCustomerPlot(plotTemplate, masterDataset, ddm);
        return new CreatePlotData(masterDataset, plotTemplate, ddm, dimensions);
    }
}
