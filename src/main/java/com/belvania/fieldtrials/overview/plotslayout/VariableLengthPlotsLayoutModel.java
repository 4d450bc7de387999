/*
 * Loads one trial's plots from the database and flattens them into a column-major list in which a
 * plot spanning several ranges fills a single entry. load first reports the loading state and then
 * finds the master dataset. It queries the trial's undeleted plots, narrowed to one site when
 * asked, swaps in full treatment objects, and derives the column and range counts.
 * loadVariablePlotLengthGrid needs those counts before it can place the plots. The view reads the
 * result through plot, getDataSize and plotSpanSize.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.utils.Dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableLengthPlotsLayoutModel {

    public final Trial trial;
    public final String siteId;

    public Dataset masterDataset;
    public List<DatasetDimensionMeta> ddms = new ArrayList<>();

    /**
     * One entry per cell in column-major order; null marks an unplanted cell, and a multi-range
     * plot has a single entry for all the ranges it covers.
     */
    private final List<Plot> grid = new ArrayList<>();

    private boolean loading = true;

    /**
     * Never below 1. load resets these to 1 and then raises them to fit the plots.
     */
    private int nCols = 1;
    private int nRanges = 1;

    public VariableLengthPlotsLayoutModel(Trial trial, String siteId) {
        this.trial = trial;
        this.siteId = siteId;
    }

    public void load(Runnable onStateChange) {
        loading = true;
        // Runs once with loading set so the view can show its overlay; the second callback clears
        // the flag and runs it again.
        onStateChange.run();

        Dao.plot.runThrowing(() -> {
            ddms.clear();
            grid.clear();
            nCols = 1;
            nRanges = 1;

            masterDataset = Dao.dataset.getMaster(trial.id);
            // Without a master dataset the grid stays empty and both counts stay at 1.
            if (masterDataset == null) {
                return;
            }
            masterDataset.fetchDatasetDimensionMetas();
            masterDataset.fetchTraitLimits();

            Dao.dm.queryByDatasetDimensionMeta(masterDataset);

            DatasetDimensionMeta site = null;
            ddms = masterDataset.getPlotDatasetDimensionMetas();
            // If several dimensions are sites, the last one wins; the site filter is added only
            // when a site dimension exists and a site id was given.
            for (DatasetDimensionMeta ddm : ddms) {
                if (ddm.dimensionMeta.isSite()) {
                    site = ddm;
                }
            }

            QueryBuilder<Plot, String> queryBuilder = Dao.plot.queryBuilder();
            Where<Plot, String> where = queryBuilder.where().eq("trial_id", trial.id).and().eq("deleted", false);
            if (site != null && siteId != null) {
                where.and().eq(Plot.getDimensionAttr(site), siteId);
            }
            List<Plot> plots = where.query();

            List<String> treatmentIds = new ArrayList<>();
            for (Plot p : plots) {
                nCols = Math.max(p.columnPosition == null ? 0 : p.columnPosition, nCols);
                // A plot's last range is its start plus its length minus 1, so one at range 3 with
                // length 2 covers ranges 3 and 4 and lifts nRanges to at least 4. Null positions
                // count as 0 and leave the counts unchanged.
                nRanges = Math.max(p.rangePosition == null ? 0 : p.rangePosition + p.length - 1, nRanges);
                if (p.treatment != null) {
                    treatmentIds.add(p.treatment.getId());
                }
            }

            List<Treatment> treatments = Dao.treatment.getUniqueTreatmentsForPlots(treatmentIds);
            Map<String, Treatment> trMap = new HashMap<>();
            if (treatments != null) {
                for (Treatment t : treatments) {
                    trMap.put(t.getId(), t);
                }
            }
            // Each plot's treatment is replaced by the fetched one with the same id, or by null
            // when the fetch returned none for it.
            for (Plot p : plots) {
                if (p.treatment != null) {
                    p.treatment = trMap.get(p.treatment.getId());
                }
            }

            loadVariablePlotLengthGrid(plots);
        }, () -> {
            loading = false;
            onStateChange.run();
        });
    }

    private void loadVariablePlotLengthGrid(List<Plot> plots) {
        // Sorts by grid index, so plots run top to bottom within a column and columns left to
        // right; a null position sorts like position 1.
        Collections.sort(plots, (o1, o2) -> {
            int r1 = o1.rangePosition == null ? 0 : o1.rangePosition - 1;
            int c1 = o1.columnPosition == null ? 0 : o1.columnPosition - 1;
            int r2 = o2.rangePosition == null ? 0 : o2.rangePosition - 1;
            int c2 = o2.columnPosition == null ? 0 : o2.columnPosition - 1;
            return Integer.valueOf(c1 * nRanges + r1)
                    .compareTo(c2 * nRanges + r2);
        });

        for (int i = 0; i < nCols; i++) {
            for (int j = 0; j < nRanges; j++) {
                // Fills every cell with null; index i * nRanges + j is column i, range j.
                grid.add(i * nRanges + j, null);
            }
        }

        for (Plot p : plots) {
            int r = p.rangePosition == null ? 0 : p.rangePosition - 1;
            int c = p.columnPosition == null ? 0 : p.columnPosition - 1;

            // With 4 ranges, a plot at range 2, column 3 lands at (3 - 1) * 4 + (2 - 1) = 9.
            int pos = c * nRanges + r;

            grid.set(pos, p);
        }

        // Drop the cells covered by plots that span several ranges
        for (Plot p : plots) {
            // indexOf is needed because earlier removals shift later entries, which makes computed
            // indices stale. Removing the next length - 1 entries leaves one entry for the whole
            // plot: a plot at range 1 with length 3 keeps its own entry and drops those of ranges
            // 2 and 3.
            int pos = grid.indexOf(p);

            if (p.length > 1) {
                for (int j = 0; j < p.length - 1; j++) {
                    grid.remove(pos + 1);
                }
            }
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public int nRanges() {
        return this.nRanges;
    }

    public Plot plot(int pos) {
        return grid.get(pos);
    }

    public int getDataSize() {
        return grid.size();
    }

    /**
     * Number of ranges an entry covers: 1 for an unplanted cell, the plot's length otherwise.
     */
    public int plotSpanSize(int pos) {
        Plot plot = plot(pos);
        if (plot == null) {
            return 1;
        }
        return plot.length;
    }

    /**
     * Editing applies only to manual-layout trials that are not previews.
     */
    public boolean canEdit() {
        return trial.isManualLayoutTrial() && !trial.isPreview();
    }
}
