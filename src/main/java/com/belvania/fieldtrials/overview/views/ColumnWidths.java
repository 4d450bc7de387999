/*
 * Computes one display width per data column, taking the larger of the header label's measurement
 * and every cell's measurement in that column. Both passes measure through a single TextEstimator
 * built with the widget margin, and both add the checkbox-size padding on each side of the result.
 * When index is 0, text is measured with no width limit. The finished array is read through
 * getWidth.
 */
package com.belvania.fieldtrials.overview.views;

import com.belvania.fieldtrials.R;

import com.belvania.fieldtrials.utils.TextEstimator;
import app.trial.TrialDataController;

import android.content.Context;

public class ColumnWidths {
    private final int[] widths;
    private final int index;

    ColumnWidths(
        Context context,
        TrialDataController dataController,
        ColumnSizes columnSizes,
        int index
    ) {
        this.index = index;

        int padding = (int) context.getResources().getDimension(R.dimen.overview_checkbox_size);

        // Header limit: the column width from cellHelper less padding on both sides; the cell pass
        // uses per-cell limits from columnSizes instead.
        int maxWidth = (int) columnSizes.cellHelper.getColumnWidth(index) - padding * 2;

        int textPadding = (int) context.getResources().getDimension(R.dimen.widget_margin);
        TextEstimator textMeasurer = new TextEstimator(context, textPadding, false);

        int columnCount = dataController.getColumnCount();
        widths = new int[columnCount];

        // First pass seeds each column with its header label measurement, so a column with no
        // cells still gets a width.
        for (int column = 0; column < columnCount; column++) {
            widths[column] = measureTextWidth(
                textMeasurer,
                index,
                dataController.getCellCodeLabel(column),
                maxWidth,
                padding
            );
        }

        for (int column = 0; column < columnCount; column++) {
            for (int row = 0; row < dataController.getCellSize(column); row++) {
                int width = measureTextWidth(
                    textMeasurer,
                    index,
                    dataController.getCellRef(column, row),
                    columnSizes.getCellWidth(column, row),
                    padding
                );
                // Keeps the largest measurement seen, so the widest text in the column wins.
                widths[column] = Math.max(widths[column], width);
            }
        }
    }

    private static int measureTextWidth(TextEstimator textMeasurer, int index, String text, int maxWidth, int padding) {
        // With index 0 the limit is Integer.MAX_VALUE, so nothing is constrained; otherwise
        // padding is removed from the limit and added back to the result, e.g. a measurement of 40
        // with padding 8 gives 56.
        return textMeasurer.height(text, index == 0 ? Integer.MAX_VALUE : maxWidth - padding * 2) + padding * 2;
    }

    /**
     * The argument is a column index, not the constructor's index; values outside 0..columnCount-1
     * throw ArrayIndexOutOfBoundsException.
     */
    public int getWidth(int index) {
        return widths[index];
    }

    public boolean isFirst() {
        return index == 0;
    }
}
