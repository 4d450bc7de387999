/*
 * Holds the loader's result for the pager: one SiteGridData per page, each with its trial, master
 * dataset and optional site, plus a plots array indexed [range][column] in which null cells mean
 * not planted.
 */
package com.belvania.fieldtrials.grid;

import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;

class PlotGridData {

    SiteGridData[] grids;

    static class SiteGridData {
        Trial trial;
        Dataset dataset;
        Dimension site;
        int nColumns;
        int nRanges;
        PlotData[][] plots;
    }

    static class PlotData {
        Plot plot;
        boolean filtered;

        PlotData(Plot plot, boolean filtered) {
            this.plot = plot;
            this.filtered = filtered;
        }
    }

}
