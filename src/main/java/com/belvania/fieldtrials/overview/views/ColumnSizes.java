/*
 * Works out pixel widths for the values grid: one width per value column, then one width per cell
 * of each row, where a cell may span several adjacent value columns. The constructor measures
 * every column from its titles and cell texts, keeps natural or capped widths depending on whether
 * they fit the container, and then sums those widths into per-cell widths. The two steps must run
 * in that order because cell widths are built from column widths. Callers read the results through
 * getColumnWidths and getCellWidth.
 */
package com.belvania.fieldtrials.overview.views;

import app.trial.TrialDataController;

import com.belvania.fieldtrials.utils.TextEstimator;
import com.belvania.fieldtrials.utils.UnitUtils;

import android.content.Context;
import android.util.Pair;

import java.util.Set;

import app.overview.adapter.SummaryAdapter;

import com.belvania.fieldtrials.R;

public class ColumnSizes {
    private static final int MIN_COLUMN_WIDTH = (int) UnitUtils.dpToPx(48);
    private static final int MAX_COLUMN_WIDTH = (int) UnitUtils.dpToPx(148);
    /**
     * Room for the check mark: added to every title width while measuring, and taken off visible
     * cells in getCellWidth.
     */
    private static final int CHECK_SIZE = (int) UnitUtils.dpToPx(28);

    public final SummaryAdapter.WidthCalculator cellHelper;
    private final TextEstimator textMeasurer;
    private final TrialDataController data;
    private final int[] columnWidths;
    private final int[][] cellWidths;

    ColumnSizes(Context context, TrialDataController data, Set<Integer> expandedColumns, int containerWidth) {
        this.cellHelper = new SummaryAdapter.WidthCalculator(context, data);
        int height = (int) context.getResources().getDimension(R.dimen.src_light_small_text);
        this.textMeasurer = new TextEstimator(context, height, true);
        this.data = data;

        this.columnWidths = computeColumnWidths(expandedColumns, containerWidth);
        this.cellWidths = computeCellWidths(this.columnWidths);
    }

    /**
     * Returns (natural width, capped width) for one value column. Title texts count with two gaps
     * plus CHECK_SIZE and cell texts with two gaps, and neither result is below MIN_COLUMN_WIDTH.
     * An unexpanded column samples only the first 20 plots and is capped at MAX_COLUMN_WIDTH, so a
     * natural 200dp gives 200dp and 148dp; an expanded column reads every plot and both values are
     * equal.
     */
    private android.util.Pair<Integer, Integer> measureColumn(int valueIndex, boolean isExpanded) {
        int finalRowCount = data.getPlotCount();
        if (!isExpanded) {
            // Only sample the first rows unless the column is expanded
            finalRowCount = Math.min(20, finalRowCount);
        }

        int maxWidth = isExpanded ? Integer.MAX_VALUE : MAX_COLUMN_WIDTH;

        int titleWidth = 0;
        int fixedMidSize = ValuesLayoutManager.gapSize * 2 + CHECK_SIZE;
        for (int index = 0; index < data.getColumnCount(); index++) {
            // Measure title width
            String fieldTitle = this.data.getFileName(index, valueIndex);
            titleWidth = Math.max(titleWidth, this.textMeasurer.width(fieldTitle) + fixedMidSize);
        }

        for (int plotIndex = 0; plotIndex < finalRowCount; plotIndex++) {
            // Values are stored plot by plot, getCellsPerPlot entries each: with 4 per plot, plot
            // 2 value 1 is at 9.
            int position = plotIndex * data.getCellsPerPlot() + valueIndex;
            String cellText = this.data.formatCellValue(position);
            titleWidth = Math.max(titleWidth, this.textMeasurer.width(cellText) + ValuesLayoutManager.gapSize * 2);
        }

        titleWidth = Math.max(MIN_COLUMN_WIDTH, titleWidth);
        int limitedWidth = Math.min(titleWidth, maxWidth);
        return android.util.Pair.create(titleWidth, limitedWidth);
    }

    /**
     * Natural widths are kept only when their sum fits the container. For naturals of 100, 120 and
     * 90 px in a 300 px container the total of 310 overflows, so the capped widths are returned.
     * An expanded column keeps its full width in either case.
     */
    private int[] computeColumnWidths(Set<Integer> expandedColumns, int containerWidth) { // Minimum width needed to show data
        int count = this.data.getCellsPerPlot();
        int[] freeWidths = new int[count];
        int[] fixedWidths = new int[this.data.getCellsPerPlot()];
        int totalWidth = 0;
        for (int index = 0; index < count; index++) {
            android.util.Pair<Integer, Integer> pair = measureColumn(index, expandedColumns.contains(index));
            freeWidths[index] = pair.first;
            fixedWidths[index] = pair.second;
            totalWidth += freeWidths[index];
        }

        if (totalWidth <= containerWidth) {
            return freeWidths;
        }

        return fixedWidths;
    }

    /**
     * Each row i has getCellSize(i) cells, and each cell takes getCellWeight consecutive column
     * widths in order, plus one divider between the columns it spans. Weights 2 and 1 over widths
     * 100, 120 and 90 with a 1 px divider give 221 and 90. Spans past the last column add only
     * dividers.
     */
    private int[][] computeCellWidths(int[] originalColumnWidths) {
        int columnCount = this.data.getColumnCount();
        int[][] result = new int[columnCount][];
        for (int i = 0; i < columnCount; i++) {
            result[i] = new int[this.data.getCellSize(i)];
            int currentWidthIndex = 0;
            for (int cell = 0; cell < this.data.getCellSize(i); cell++) {
                int cellSize = this.data.getCellWeight(i, cell);
                for (int step = 0; step < cellSize; step++) {
                    result[i][cell] += ValuesLayoutManager.dividerSize;
                    if (currentWidthIndex < originalColumnWidths.length) {
                        result[i][cell] += originalColumnWidths[currentWidthIndex];
                    }
                    currentWidthIndex++;
                }
                result[i][cell] -= ValuesLayoutManager.dividerSize;
            }
        }
        return result;
    }

    private int getSelectionPadding(int index, int cellNumber) {
        if (this.data.isCellVisible(index, cellNumber)) {
            return CHECK_SIZE;
        } else {
            return 0;
        }
    }

    /**
     * loop is the cell number within row index.
     */
    public int getCellWidth(int index, int loop) {
        return this.cellWidths[index][loop] - getSelectionPadding(index, loop);
    }

    /**
     * Returns the stored array itself, so a caller writing to it changes these widths.
     */
    int[] getColumnWidths() { return this.columnWidths; }
}
