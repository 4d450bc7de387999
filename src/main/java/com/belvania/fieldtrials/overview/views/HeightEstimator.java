/*
 * Works out how tall each header row of the overview must be. For every row it estimates the
 * padded height of the row name and of each column label, and keeps the largest. The results are
 * fixed at construction and read through labelHeight, while singleLine reports whether compact
 * mode is in use.
 */
package com.belvania.fieldtrials.overview.views;

import android.content.Context;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.data.OverviewData;
import com.belvania.fieldtrials.utils.TextEstimator;

public class HeightEstimator {
    public static final int HEADER_MODE_COMPACT = 0;
    public static final int HEADER_MODE_EXPANDED = 1;

    /** One of HEADER_MODE_COMPACT or HEADER_MODE_EXPANDED. */
    private final int headerMode;

    /** Maximum height of header items arranged in rows */
    private final int[] maxHeights;

    HeightEstimator(Context ctx, OverviewData data, WidthEstimator widths, int headerMode) {
        this.headerMode = headerMode;

        int headerTitlePadding = (int)ctx.getResources().getDimension(R.dimen.overview_header_title_padding);
        // Row names are measured against the plot width for this header mode, less padding on both
        // sides.
        int rowTitleWidth = (int)widths.plotWidthEstimator.width(headerMode) - 2 * headerTitlePadding;
        int fontSize = (int)ctx.getResources().getDimension(R.dimen.overview_font_size);
        TextEstimator textEstimator = new TextEstimator(ctx, fontSize, false);

        // There is one slot per header row. The row name sets the starting value, and column
        // labels can only raise it.
        maxHeights = new int[data.headerHeight()];
        for (int row = 0; row < data.headerHeight(); ++row) {
            maxHeights[row] = height(textEstimator, headerMode, data.headerRowName(row), rowTitleWidth, headerTitlePadding);
        }
        for (int row = 0; row < data.headerHeight(); ++row) {
            for (int column = 0; column < data.countHeaders(row); ++ column) {
                int height = height(textEstimator, headerMode, data.headerLabel(row, column),
                        widths.labelWidth(row, column), headerTitlePadding);
                maxHeights[row] = Math.max(maxHeights[row], height);
            }
        }
    }

    private static int height(TextEstimator textEstimator, int headerMode, String label, int width, int headerTitlePadding) {
        // In compact mode the label is given Integer.MAX_VALUE as its available width instead of
        // its column width. Padding is added above and below, so with padding 8 and a text height
        // of 40 the result is 56.
        return textEstimator.height(label, headerMode == HEADER_MODE_COMPACT ? (Integer.MAX_VALUE) : (width - 2 * headerTitlePadding)) + 2 * headerTitlePadding;
    }

    public boolean singleLine() {
        return headerMode == HEADER_MODE_COMPACT;
    }

    public int labelHeight(int row) {
        return maxHeights[row];
    }
}
