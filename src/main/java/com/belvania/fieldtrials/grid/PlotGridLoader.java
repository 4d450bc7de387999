/*
 * Builds the plot grids from the database as a loader. It resolves the trial's master dataset from
 * the selected dataset, loads its plots ordered by number, and splits them into one grid per site
 * when the master dataset has a site dimension, or into a single grid otherwise. Each grid takes
 * its size from the plots' column and range positions, or from the replication count when
 * positions are missing. It then places every plot and marks the ones that the chosen dimension
 * values filter out.
 */
package com.belvania.fieldtrials.grid;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.views.loaders.DatabaseLoader;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PlotGridLoader extends DatabaseLoader<PlotGridData> {

    private final String currentDatasetId;
    /**
     * Selected dimension values; null leaves the filter map empty and shows all sites.
     */
    private final List<IdOrDate> dimensionIds;

    PlotGridLoader(BaseActivity context, String currentDatasetId, List<IdOrDate> dimensionIds) {
        super(context);
        this.currentDatasetId = currentDatasetId;
        this.dimensionIds = dimensionIds;
    }

    @Override
    protected PlotGridData load() throws Exception {
        DatasetDao datasetDao = getDao(Dataset.class);
        DimensionMetaDao dimensionMetaDao = getDao(DimensionMeta.class);
        PlotDao plotDao = getDao(Plot.class);
        PlotGridData plotGridData = new PlotGridData();

        // Plots and dimension metas are read from the master dataset of the current dataset's
        // trial; the current dataset only helps map the selected values onto the master's
        // dimension metas.
        Dataset currentDataset = datasetDao.queryForId(currentDatasetId);
        currentDataset.fetchDatasetDimensionMetas();
        Dataset masterDataset = datasetDao.getMaster(currentDataset.getTrial().getId());
        Trial trial = Dao.trial.queryForId(currentDataset.getTrial().getId());
        masterDataset.fetchDatasetDimensionMetas();
        masterDataset.fetchTraitLimits();
        dimensionMetaDao.queryByDatasetDimensionMeta(masterDataset);

        Map<DatasetDimensionMeta, IdOrDate> dimensionsMap = new HashMap<>();
        if (dimensionIds != null)
            dimensionsMap = masterDataset.mapDimensionValues(dimensionIds, currentDataset);

        ArrayList<IdOrDate> s = new ArrayList<>();
        // Plots come sorted by ascending number, which fixes the order in which unpositioned plots
        // fill free cells.
        List<Plot> plots = plotDao.queryPlots(masterDataset, s, null).orderBy("number", true).query();
        Multimap<String, Plot> sitesMultimap = null;
        List<Dimension> sitesList = new ArrayList<>();
        for (DatasetDimensionMeta datasetDimensionMeta : masterDataset.getDatasetDimensionMetas()) {
            if (datasetDimensionMeta.getDimensionMeta().isSite()) {
                IdOrDate filteredSite = dimensionsMap.get(datasetDimensionMeta);

                // When a site value is selected, only the matching site gets a page; if its id
                // matches none, sitesList stays empty and no page is built.
                if (filteredSite != null && filteredSite.getId() != null) {
                    for (Dimension dimensionId : datasetDimensionMeta.getDimensions()) {
                        if (dimensionId.getId().equals(filteredSite.getId())) {
                            sitesList.add(dimensionId);
                            break;
                        }
                    }
                } else {
                    sitesList = datasetDimensionMeta.getDimensions();
                }

                // Plots are indexed by their value for this site dimension, cast to String, so
                // that each site's id finds its plots below.
                sitesMultimap = Multimaps.index(plots, plot -> (String) plot.getDimension(datasetDimensionMeta));
            }
        }

        // Without a site dimension every plot goes into one grid whose site stays null, and the
        // pager shows that grid with an empty title.
        if (sitesMultimap == null) {
            plotGridData.grids = new PlotGridData.SiteGridData[1];
            plotGridData.grids[0] = getSiteGridData(trial, masterDataset, plots, dimensionsMap);
        } else {
            plotGridData.grids = new PlotGridData.SiteGridData[sitesList.size()];
            int index = 0;
            for (Dimension site : sitesList) {
                // A site with no plots gets an empty collection from the multimap, which gives a
                // grid with no cells.
                Collection<Plot> collection = sitesMultimap.get(site.getId());
                plotGridData.grids[index] = getSiteGridData(trial, masterDataset, collection, dimensionsMap);
                plotGridData.grids[index].site = site;
                ++index;
            }
        }
        return plotGridData;
    }

    private PlotGridData.SiteGridData getSiteGridData(Trial trial, Dataset masterDataset, Collection<Plot> siteValue, Map<DatasetDimensionMeta, IdOrDate> filteredDimensions) {
        PlotGridData.SiteGridData siteGridData = new PlotGridData.SiteGridData();
        siteGridData.trial = trial;
        siteGridData.dataset = masterDataset;
        for (Plot plot : siteValue) {
            // The largest column and range positions, which are one-based, set the grid size; a
            // null position counts as zero.
            siteGridData.nColumns = Math.max(plot.columnPosition == null ? 0 : plot.columnPosition, siteGridData.nColumns);
            siteGridData.nRanges = Math.max(plot.rangePosition == null ? 0 : plot.rangePosition, siteGridData.nRanges);
        }
        // If no plot has a column position, or no plot has a range position, the width falls back
        // to the dimension count of the last replication meta, at least one, and the height to
        // enough ranges for all plots: 10 plots with 3 replications give 3 columns and ceil(10/3)
        // = 4 ranges.
        if (siteGridData.nColumns == 0 || siteGridData.nRanges == 0) {
            siteGridData.nColumns = 1;
            for (DatasetDimensionMeta datasetDimensionMeta : masterDataset.getDatasetDimensionMetas()) {
                if (datasetDimensionMeta.getDimensionMeta().isReplication()) {
                    siteGridData.nColumns = Math.max(1, datasetDimensionMeta.getDimensions().size());
                }
            }
            siteGridData.nRanges = (int) Math.ceil(((float) siteValue.size()) / siteGridData.nColumns);
        }
        // Even with positions, the ranges grow until every plot fits: 2 columns with a largest
        // range of 3 and 8 plots become 4 ranges.
        siteGridData.nRanges = Math.max(siteGridData.nRanges, (int) Math.ceil(((float) siteValue.size()) / siteGridData.nColumns));
        siteGridData.plots = new PlotGridData.PlotData[siteGridData.nRanges][siteGridData.nColumns];
        for (Plot plot : siteValue) {
            // Positioned plots are placed first, so the fill loop below skips their cells instead
            // of putting an unpositioned plot there.
            if (plot.columnPosition != null && plot.rangePosition != null) {
                siteGridData.plots[plot.rangePosition - 1][plot.columnPosition - 1] = new PlotGridData.PlotData(plot, plot.isFiltered(filteredDimensions));
            }
        }
        int column = 0, range = 0;
        // Positioned plots go to their own cell. The rest fill the free cells of each column top
        // to bottom before moving on; with 4 ranges, the fifth such plot lands in range 0, column 1.
        for (Plot plot : siteValue) {
            boolean filtered = plot.isFiltered(filteredDimensions);
            if (plot.columnPosition != null && plot.rangePosition != null) {
                siteGridData.plots[plot.rangePosition - 1][plot.columnPosition - 1] = new PlotGridData.PlotData(plot, filtered);
            } else {
                while (siteGridData.plots[range][column] != null) {
                    if (++range >= siteGridData.nRanges) {
                        column++;
                        range = 0;
                    }
                }
                siteGridData.plots[range][column] = new PlotGridData.PlotData(plot, filtered);
                ++range;
                if (range >= siteGridData.nRanges) {
                    column++;
                    range = 0;
                }
            }
        }
        return siteGridData;
    }
}
