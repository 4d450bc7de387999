/*
 * Works out pixel widths for the overview grid's value columns and header cells by measuring their
 * text. The constructor measures each column once. If all the natural widths fit in totalWidth it
 * keeps them, and otherwise it uses the capped widths for every column. It then adds up those
 * column widths into the header cell widths. After construction, valueWidths and labelWidth only
 * read these precomputed arrays.
 */
package com.belvania.fieldtrials.overview.views;

import android.content.Context;
import android.util.Pair;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.adapters.PlotAdapter;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.utils.TextEstimator;
import com.belvania.fieldtrials.utils.UnitUtils;

import java.util.Set;

public class WidthEstimator {

    public final PlotAdapter.PlotWidthEstimator plotWidthEstimator;
    private final int[] widths;
    private final int[][] headerWidths;
    private final TextEstimator estimator;
    private final OverviewData data;

    WidthEstimator(final Context context, final OverviewData data, final Set<Integer> expandedColumnIndices, final int totalWidth) {
        this.plotWidthEstimator = new PlotAdapter.PlotWidthEstimator(context, data);
        final int textSize = (int) context.getResources().getDimension(R.dimen.overview_font_size);
        estimator = new TextEstimator(context, textSize, true);

        this.data = data;

        widths = estimateColsWidth(expandedColumnIndices, totalWidth);
        headerWidths = estimateHeaders(widths);
    }

    /**
     * The label width is the header cell width minus the menu icon space, which is subtracted only
     * when that header has a menu.
     */
    public int labelWidth(final int row, final int idx) {
        return headerWidths[row][idx] - menuSpace(row, idx);
    }

    /**
     * Walks each header row from left to right, with startCol following the first value column
     * under the current cell. A cell spanning n columns gets the sum of those columns plus n−1
     * margins; for example, a span of 2 over widths 100 and 80 gives 180 + MARGIN.
     */
    private int[][] estimateHeaders(final int[] widths) {
        final int[][] widthLabels = new int[data.headerHeight()][];
        for (int row = 0; row < data.headerHeight(); row++) {
            widthLabels[row] = new int[data.countHeaders(row)];

            int startCol = 0;
            for (int col = 0; col < data.countHeaders(row); col++) {
                final int colspan = data.headerRowSpanCount(row, col);

                for (int spanIdx = 0; spanIdx < colspan; spanIdx++) {
                    widthLabels[row][col] += widths[startCol++] + ValuesLayoutManager.MARGIN;
                }

                // Removes the margin that the loop added after the last spanned column.
                widthLabels[row][col] -= ValuesLayoutManager.MARGIN;
            }
        }

        return widthLabels;
    }

    private final static int minWidth = (int) UnitUtils.dpToPx(48);
    private final static int maxWidth = (int) UnitUtils.dpToPx(148);
    private final static int menuSpace = (int) UnitUtils.dpToPx(28);

    int[] valueWidths() {
        return widths;
    }

    private int menuSpace(final int row, final int idx) {
        return data.headerHasMenu(row, idx) ? menuSpace : 0;
    }

    /**
     * The choice is all or nothing. For example, natural widths of 200, 300 and 150 against a
     * totalWidth of 600 add up to 650, so every column takes its capped width, not only the widest
     * one.
     */
    private int[] estimateColsWidth(final Set<Integer> expandedColumnIndices, final int totalWidth) {
        final int cols = data.nCols();
        final int[] widths = new int[cols];
        final int[] constrained = new int[data.nCols()];

        int totalExpectedWidth = 0;
        for (int col = 0; col < cols; col++) {
            final Pair<Integer, Integer> widthPair = estimateColWidth(col, expandedColumnIndices.contains(col));
            widths[col] = widthPair.first;
            constrained[col] = widthPair.second;
            totalExpectedWidth += widths[col];
        }

        return totalExpectedWidth > totalWidth
                ? constrained
                : widths;
    }

    /**
     * Returns (natural, capped). The natural width is the widest header label, with padding on
     * both sides plus menu space, or the widest value text, with padding on both sides, and never
     * less than minWidth. Collapsed columns sample only the first 20 plots and are capped at
     * maxWidth, while expanded columns scan every plot and are not capped.
     */
    private Pair<Integer, Integer> estimateColWidth(final int c, final boolean isExpanded) {
        int firstPlots = data.countPlots();
        if (!isExpanded) {
            firstPlots = Math.min(20, firstPlots);
        }

        int w = 0;

        final int max = isExpanded ? Integer.MAX_VALUE : maxWidth;

        final int cols = data.nCols();
        for (int row = 0; row < data.headerHeight(); row++)
            w = Math.max(w, estimator.width(data.headerByCol(row, c)) + ValuesLayoutManager.PADDING + ValuesLayoutManager.PADDING + menuSpace);

        for (int r = 0; r < firstPlots; r++) {
            // Values are stored row by row, so plot r in column c sits at r*cols + c; for example,
            // with 5 columns, r=2 and c=1 give index 11.
            w = Math.max(w, estimator.width(data.value(r * cols + c)) + ValuesLayoutManager.PADDING + ValuesLayoutManager.PADDING);
        }

        final int ret = Math.max(minWidth, w);
        return Pair.create(ret, Math.min(ret, max));
    }

}
