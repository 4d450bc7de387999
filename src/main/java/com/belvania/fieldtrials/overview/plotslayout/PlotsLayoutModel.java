/*
 * Holds one trial's plot layout as a grid of ranges by columns, loads it from the database and
 * writes each edit back. load fills plots, treatments, dataset dimension metas and the grid, where
 * the cell at index [r-1][c-1] holds the plot at range r, column c, or null. Each editing method
 * changes the grid in memory and collects every plot whose number, position or state changed into
 * a set. It then passes that set to save, which persists the plots and tracks the highest plot
 * number. The loading flag is raised around every database pass, and the caller's callback runs
 * once before the pass and once after it.
 */
package com.belvania.fieldtrials.overview.plotslayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.stmt.Where;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlotsLayoutModel {
    public final @NonNull Trial trial;
    public final @Nullable String siteId;
    public @Nullable Dataset masterDataset;
    public @NonNull List<Plot> plots = new ArrayList<>();
    public @NonNull List<Treatment> treatments = new ArrayList<>();
    public @NonNull List<DatasetDimensionMeta> ddms = new ArrayList<>();
    /**
     * Rows are ranges, and every row has one cell per column; every public 1-based position maps
     * to index minus one.
     */
    private final @NonNull List<List<Plot>> grid = new ArrayList<>();
    /**
     * True from construction and during every database pass; the callbacks read it through
     * isLoading.
     */
    private boolean loading = true;
    /**
     * Number given to the first plot when compactNumbers renumbers; it is the lowest plot number
     * found at load, or 1 when the grid has no plots.
     */
    private int firstNumber = 1;
    /**
     * Highest plot number as of the last load or save; save compares it with the current highest
     * to decide whether to call shiftNumbers.
     */
    private int savedLastNumber = 1;

    public PlotsLayoutModel(@NonNull Trial trial, @Nullable String siteId) {
        this.trial = trial;
        this.siteId = siteId;
    }

    /**
     * The callback runs first with loading true and again with loading false when the database
     * work completes.
     */
    public void load(@NonNull Runnable onStateChange) {
        loading = true;
        onStateChange.run();

        Dao.plot.runThrowing(
            () -> {
                // Cleared first so that a reload replaces these collections instead of appending
                // to them.
                treatments.clear();
                ddms.clear();
                grid.clear();

                masterDataset = Dao.dataset.getMaster(trial.id);
                // Without a master dataset the grid stays empty, so nRanges and nColumns report 0.
                if (masterDataset == null) {
                    return;
                }
                masterDataset.fetchDatasetDimensionMetas();
                masterDataset.fetchTraitLimits();
                Dao.dm.queryByDatasetDimensionMeta(masterDataset);
                // Replaced with the master dataset's plot dimension metas, read after the
                // dimension metas, trait limits and dimension links above have been fetched.
                ddms = (List) masterDataset.getPlotDatasetDimensionMetas();

                // If several metas are sites, the last one in the list wins.
                DatasetDimensionMeta siteDdm = null;
                for (DatasetDimensionMeta ddm : ddms) {
                    if (ddm.dimensionMeta.isSite()) {
                        siteDdm = ddm;
                    }
                }
                Where<Plot, String> where =
                    Dao.plot.queryBuilder()
                        .where()
                        .eq("trial_id", trial.id)
                        .and()
                        .eq("deleted", false);
                // The site filter applies only when both a site meta and a site id exist;
                // otherwise every undeleted plot of the trial is loaded.
                if (siteDdm != null && siteId != null) {
                    where = where.and().eq(Plot.getDimensionAttr(siteDdm), siteId);
                }
                plots = where.query();

                List<String> treatmentIds = new ArrayList<>();
                // Both sizes start at 1, so the grid is at least 1 by 1 even with no plots; a null
                // position counts as 0 and never enlarges it.
                int maxColumn = 1;
                int maxRange = 1;
                for (Plot plot : plots) {
                    maxColumn = Math.max(plot.columnPosition == null ? 0 : plot.columnPosition, maxColumn);
                    maxRange = Math.max(plot.rangePosition == null ? 0 : plot.rangePosition, maxRange);
                    if (plot.treatment != null) {
                        treatmentIds.add(plot.treatment.getId());
                    }
                }
                // Each plot's treatment is replaced by the object with the same id from this
                // result; a plot whose id is not in the result ends up with a null treatment.
                treatments = Dao.treatment.getUniqueTreatmentsForPlots(treatmentIds);
                Map<String, Treatment> treatmentMap = new HashMap<>();
                if (treatments != null) {
                    for (Treatment treatment : this.treatments) {
                        treatmentMap.put(treatment.getId(), treatment);
                    }
                }
                for (Plot plot : plots) {
                    if (plot.treatment != null) {
                        plot.treatment = treatmentMap.get(plot.treatment.getId());
                    }
                }

                // Cells are pre-filled with null so that plots can be placed by index with set.
                for (int r = 0; r < maxRange; r++) {
                    List<Plot> row = new ArrayList<>(maxColumn);
                    for (int c = 0; c < maxColumn; c++) {
                        row.add(null);
                    }
                    grid.add(row);
                }
                for (Plot plot : plots) {
                    // A null position falls into the first range or column; a later plot with the
                    // same cell overwrites an earlier one.
                    int rangeIndex = plot.rangePosition == null ? 0 : plot.rangePosition - 1;
                    int colIndex = plot.columnPosition == null ? 0 : plot.columnPosition - 1;
                    grid.get(rangeIndex).set(colIndex, plot);
                }

                // For example, plots numbered 101, 102 and 105 give firstNumber 101 and
                // savedLastNumber 105; with no plots, firstNumber falls back to 1.
                firstNumber = Integer.MAX_VALUE;
                savedLastNumber = 1;
                for (List<Plot> row : grid) {
                    for (Plot plot : row) {
                        if (plot != null) {
                            firstNumber = Math.min(firstNumber, plot.number);
                            savedLastNumber = Math.max(savedLastNumber, plot.number);
                        }
                    }
                }
                if (firstNumber == Integer.MAX_VALUE) {
                    firstNumber = 1;
                }
            },
            () -> {
                loading = false;
                onStateChange.run();
            });
    }

    public void reloadDimensions() throws SQLException {
        Dao.dm.queryDimensions(ddms);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The width is read from the first row, which relies on all rows having the same length.
     */
    public int nColumns() {
        return grid.isEmpty() ? 0 : grid.get(0).size();
    }

    public int nRanges() {
        return grid.size();
    }

    /**
     * Positions are 1-based; a position outside the grid throws IndexOutOfBoundsException.
     */
    public @Nullable Plot plot(int range, int col) {
        return grid.get(range - 1).get(col - 1);
    }

    public boolean canEdit() {
        return trial.isManualLayoutTrial() && !trial.isPreview();
    }

    /**
     * Inserts an empty cell before column col in every row, so col = nColumns() + 1 appends a
     * column; plots to the right move over, and finishGridChanges rewrites their stored positions.
     */
    public void addColumn(int col, @NonNull Runnable done) {
        for (List<Plot> row : grid) {
            row.add(col - 1, null);
        }
        finishGridChanges(done);
    }

    /**
     * A column that still holds any plot is left alone, and done is not called.
     */
    public void removeColumn(int col, @NonNull Runnable done) {
        if (!canRemoveColumn(col)) {
            return;
        }
        for (List<Plot> row : grid) {
            row.remove(col - 1);
        }
        finishGridChanges(done);
    }

    public boolean canRemoveColumn(int col) {
        for (List<Plot> row : grid) {
            if (row.get(col - 1) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The new row takes the current width; range = nRanges() + 1 appends it at the bottom.
     */
    public void addRange(int range, @NonNull Runnable done) {
        List<Plot> row = new ArrayList<>(nColumns());
        for (int c = 0; c < nColumns(); c++) {
            row.add(null);
        }
        grid.add(range - 1, row);
        finishGridChanges(done);
    }

    /**
     * A range that still holds any plot is left alone, and done is not called.
     */
    public void removeRange(int range, @NonNull Runnable done) {
        if (!canRemoveRange(range)) {
            return;
        }
        grid.remove(range - 1);
        finishGridChanges(done);
    }

    public boolean canRemoveRange(int range) {
        for (Plot plot : grid.get(range - 1)) {
            if (plot != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a structural change, plots are renumbered by walking order unless the trial uses
     * custom numbers. Stored range and column positions are then aligned with the grid indices,
     * and everything touched is saved together.
     */
    private void finishGridChanges(@NonNull Runnable done) {
        Set<Plot> changed = new HashSet<>();
        setWalkingOrder(changed);
        updatePositions(changed);
        save(changed, done);
    }

    /**
     * With custom plot numbers the new plot takes the highest number plus one, e.g. 12 when the
     * grid's highest is 11; otherwise setWalkingOrder numbers it along with the rest. The target
     * cell is overwritten without checking canAddNewPlot.
     */
    public void add(@NonNull Plot newPlot, int range, int col, @NonNull Runnable done) {
        Set<Plot> changed = new HashSet<>();
        if (trial.customPlotNumbers) {
            newPlot.number = getCurrentLastNumber() + 1;
            changed.add(newPlot);
        }
        grid.get(range - 1).set(col - 1, newPlot);
        setWalkingOrder(changed);
        save(changed, done);
    }

    /**
     * Returns 0 for a grid with no plots, so the first custom-numbered plot gets number 1.
     */
    private int getCurrentLastNumber() {
        int last = 0;
        for (List<Plot> row : grid) {
            for (Plot plot : row) {
                if (plot != null) {
                    last = Math.max(last, plot.number);
                }
            }
        }
        return last;
    }

    public boolean canAddNewPlot(int range, int col) {
        return grid.get(range - 1).get(col - 1) == null;
    }

    /**
     * Only cells passing canRemove are touched. The plot is flagged deleted rather than dropped,
     * is saved with the others, and the remaining numbers are closed up from firstNumber.
     */
    public void remove(int range, int col, @NonNull Runnable done) {
        if (!canRemove(range, col)) {
            return;
        }
        Set<Plot> changed = new HashSet<>();
        Plot plot = grid.get(range - 1).get(col - 1);
        if (plot != null) {
            plot.deleted = true;
            markForSync(plot);
            changed.add(plot);
        }
        grid.get(range - 1).set(col - 1, null);
        compactNumbers(changed);
        save(changed, done);
    }

    /**
     * Only plots with customerPlot set may be removed; empty cells never qualify.
     */
    public boolean canRemove(int range, int col) {
        Plot plot = grid.get(range - 1).get(col - 1);
        return plot != null && plot.customerPlot;
    }

    /**
     * Walks the grid row by row and writes the 1-based indices into rangePosition and
     * columnPosition, adding only plots whose stored values were null or different.
     */
    private void updatePositions(@NonNull Set<Plot> changed) {
        int range = 1;
        for (List<Plot> row : grid) {
            int col = 1;
            for (Plot plot : row) {
                if (plot != null) {
                    if (plot.rangePosition == null || plot.rangePosition != range
                        || plot.columnPosition == null || plot.columnPosition != col) {
                        plot.rangePosition = range;
                        plot.columnPosition = col;
                        markForSync(plot);
                        changed.add(plot);
                    }
                }
                col++;
            }
            range++;
        }
    }

    /**
     * Skipped for trials with custom numbers. Each plot first gets the number walkingOrder gives
     * its cell, which counts empty cells too, and compactNumbers then closes those gaps.
     */
    private void setWalkingOrder(@NonNull Set<Plot> changed) {
        if (trial.customPlotNumbers) {
            return;
        }
        int range = 1;
        for (List<Plot> row : grid) {
            int col = 1;
            for (Plot plot : row) {
                if (plot != null) {
                    int oldNumber = plot.number;
                    plot.number = walkingOrder(range, col);
                    if (plot.number != oldNumber) {
                        changed.add(plot);
                    }
                }
                col++;
            }
            range++;
        }

        // Renumber consecutively so that gaps left by empty cells disappear.
        compactNumbers(changed);
    }

    /**
     * Sorting by the current number and reassigning firstNumber, firstNumber + 1 and so on keeps
     * the order but removes gaps. With firstNumber 1, numbers 1, 3 and 4 become 1, 2 and 3, and
     * only the last two plots are marked as changed.
     */
    private void compactNumbers(@NonNull Set<Plot> changed) {
        List<Plot> plots = new ArrayList<>();
        for (List<Plot> row : grid) {
            for (Plot plot : row) {
                if (plot != null) {
                    plots.add(plot);
                }
            }
        }
        Collections.sort(plots, (a, b) -> a.number.compareTo(b.number));
        int number = firstNumber;
        for (Plot plot : plots) {
            int oldNumber = plot.number;
            plot.number = number;
            if (oldNumber != plot.number) {
                changed.add(plot);
            }
            number++;
        }
    }

    /**
     * Maps a 1-based cell to its place in the trial's walk, after rangeOffset and colOffset mirror
     * it for the starting corner. The default walks each range left to right: in a grid with 4
     * columns, range 2, column 3 gives 3 + 1*4 = 7.
     */
    private int walkingOrder(int range, int col) {
        switch (trial.walkOrder) {
            case "top_down":
                // Walks column by column, each from top to bottom: in a grid with 3 ranges, range
                // 2, column 3 gives 2 + 2*3 = 8.
                return rangeOffset(range) + (colOffset(col) - 1) * nRanges();
            case "zig_zag_vertical":
                int zigZagCol = colOffset(col);
                if (zigZagCol % 2 == 1) { // Odd
                    return rangeOffset(range) + (zigZagCol - 1) * nRanges();
                } else { // Even
                    // Even columns run upward: with 3 ranges, column 2 gives range 3 the number 4
                    // and range 1 the number 6.
                    return zigZagCol * nRanges() - rangeOffset(range) + 1;
                }
            case "zig_zag_horizontal":
                int zigZagRange = rangeOffset(range);
                if (zigZagRange % 2 == 1) { // Odd
                    return colOffset(col) + (zigZagRange - 1) * nColumns();
                } else { // Even
                    // Even ranges run right to left: with 4 columns, range 2 gives column 4 the
                    // number 5 and column 1 the number 8.
                    return zigZagRange * nColumns() - colOffset(col) + 1;
                }
            // Walks ranges in pairs, stepping across the two rows of a pair cell by cell, and
            // reverses direction with every pair. With 3 columns, ranges 1 and 2 read 1,3,5 and
            // 2,4,6 from left to right, while ranges 3 and 4 read 11,9,7 and 12,10,8.
            case "2rows_horizontal":
                final int rangeNoOffset = rangeOffset(range);
                final int colNoOffset = colOffset(col);
                final int rGroup = rangeNoOffset % 4;
                if (rGroup == 1) {
                    return colNoOffset * 2 - 1 + (rangeNoOffset - 1) * nColumns();
                } else if (rGroup == 2) {
                    return colNoOffset * 2 + (rangeNoOffset - 2) * nColumns();
                } else if (rGroup == 3) {
                    return rangeNoOffset * nColumns() - colNoOffset + 1 + nColumns() - colNoOffset;
                } else {
                    return ((rangeNoOffset - 1) * nColumns() - colNoOffset + 1) + nColumns() - colNoOffset + 1;
                }
            default:
                return colOffset(col) + (rangeOffset(range) - 1) * nColumns();
        }
    }

    /**
     * Bottom corners count ranges from the last one: with 3 ranges, range 1 becomes 3 and range 3
     * becomes 1.
     */
    private int rangeOffset(int range) {
        return trial.startingCorner.equals("bottom_left") || trial.startingCorner.equals("bottom_right") ? nRanges() - (range - 1) : range;
    }

    /**
     * Right corners count columns from the last one in the same way.
     */
    private int colOffset(int col) {
        return trial.startingCorner.equals("top_right") || trial.startingCorner.equals("bottom_right") ? nColumns() - (col - 1) : col;
    }

    /**
     * Sets loading and calls done so that the view can show progress. The database pass then
     * stamps each changed plot with a new history id and timestamp and updates it, and done runs
     * again with loading false.
     */
    private void save(@NonNull Collection<Plot> changed, @NonNull Runnable done) {
        loading = true;
        done.run();
        Dao.plot.runThrowing(
            () -> {
                int newLastNumber = getCurrentLastNumber();
                // When the highest number has moved, shiftNumbers receives the trial, the first
                // number past the old highest and the difference; going from 10 to 12 passes 11
                // and 2. The new highest is kept for the next save.
                if (newLastNumber != savedLastNumber) {
                    Dao.plot.shiftNumbers(trial.id, savedLastNumber + 1, newLastNumber - savedLastNumber);
                }
                savedLastNumber = newLastNumber;
                for (Plot plot : changed) {
                    plot.historyId = UUID.randomUUID();
                    plot.timestamp = new Date();
                    Dao.plot.update(plot);
                }
            },
            () -> {
                loading = false;
                done.run();
            });
    }

    /**
     * Any state other than draft becomes committed; draft plots keep their state.
     */
    private void markForSync(@NonNull Plot plot) {
        if (!plot.state.equals("draft")) {
            plot.state = "committed";
        }
    }
}
