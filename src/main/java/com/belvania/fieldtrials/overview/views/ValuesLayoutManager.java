/*
 * Lays out adapter items as a grid in RecyclerView, with position row*columnCount+column,
 * per-column widths, one shared row height and 1dp dividers between cells. setGrid must run before
 * layout because it builds the offset arrays that every other method reads. onLayoutChildren
 * clamps the scroll position and attaches the visible cells. The scroll methods clamp the
 * requested delta, shift the attached children, then attach newly exposed cells and recycle those
 * that left the view. Scroll position and last height are saved to and restored from a Bundle.
 */
package com.belvania.fieldtrials.overview.views;

import com.belvania.fieldtrials.utils.UnitUtils;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

public class ValuesLayoutManager extends RecyclerView.LayoutManager {
    static final int dividerSize = (int) UnitUtils.dpToPx(1.0f);
    public static final int gapSize = (int) UnitUtils.dpToPx(4.0f);

    /**
     * Built by buildOffsets, each of length count+2; only valid after setGrid.
     */
    private int[] columnOffsets;
    private int[] rowOffsets;
    private int columnCount;
    private int rowCount;

    /**
     * left and top are the content-pixel offsets of the viewport's left and top edges.
     */
    private int left = 0;
    /**
     * columnsBuffered and rowsBuffered are exclusive end indices of the attached range.
     */
    private int columnsBuffered = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first layout never counts as a height increase.
     */
    private int prevHeight = Integer.MAX_VALUE;
    private int top = 0;
    private int rowsBuffered = 0;

    private int gapOffset = 0;
    private int itemSize = 0;
    private int prevItemSize = 0;

    /**
     * Maps a cell key to its attached view so removeCell can find and recycle it.
     */
    private final SparseArray attachedViews = new SparseArray();

    // Cumulative start offsets including dividers, with a trailing Integer.MAX_VALUE sentinel.
    private static int[] buildOffsets(int[] offsets) {
        // Example: widths {100, 50} with a 1px divider give {0, 101, 152, MAX_VALUE}.
        int[] result = new int[offsets.length + 2];
        result[0] = 0;
        result[offsets.length + 1] = Integer.MAX_VALUE;

        for (int i = 0; i < offsets.length; i++) {
            result[i + 1] = result[i] + offsets[i] + dividerSize;
        }

        return result;
    }

    private void addCell(RecyclerView.Recycler recycler, int row, int column) {
        int index = cellKey(row, column);
        View view = recycler.getViewForPosition(index);
        addView(view);
        attachedViews.put(index, view);

        // The cell size is the offset gap less one divider, so the divider pixel stays empty
        // between cells.
        view.getLayoutParams().width = columnOffsets[column + 1] - columnOffsets[column] - dividerSize;
        view.getLayoutParams().height = rowOffsets[row + 1] - rowOffsets[row] - dividerSize;

        measureChild(view, 0, 0);
        // Subtracting left and top converts content coordinates into viewport coordinates.
        layoutDecorated(
                view,
                columnOffsets[column] - left,
                rowOffsets[row] - top,
                columnOffsets[column + 1] - left - dividerSize,
                rowOffsets[row + 1] - top - dividerSize
        );
    }

    private int findEndIndex(int offset, int size, int[] cumulativeSizes) {
        // Exclusive end: one past the entry that contains the far edge offset+size.
        return findIndex(offset + size, cumulativeSizes) + 1;
    }

    /**
     * Example: offset 50 and delta -80 give -50; viewport 300, total 1000, offset 650 and delta
     * 100 give 50. Content that fits the viewport never scrolls.
     */
    private int clampScrollDelta(int offset, int delta, int viewportSize, int totalSize) {
        if (viewportSize >= totalSize) {
            return 0;
        }
        if (offset + delta < 0) {
            return -offset;
        }
        if (offset + viewportSize + delta > totalSize) {
            return totalSize - offset - viewportSize;
        }
        if ((delta > 0 && offset + viewportSize >= totalSize) || (delta < 0 && offset <= 0)) {
            return 0;
        }
        return delta;
    }

    private int[][] getRangesToFill(
            int offset,
            int delta,
            int total,
            int size,
            int[] offsets,
            int buffered
    ) {
        // Returns {range to attach, range to detach}. Scrolling forward attaches from the old
        // buffered end to the new end and detaches from the old start to the new start; scrolling
        // back does the reverse.
        int end = computeNewBufferEnd(offset, delta, total, size, offsets);
        int start = findIndex(offset, offsets);
        int newStart = findIndex(offset + delta, offsets);
        return new int[][]{
                delta > 0 ? new int[]{buffered, end} : new int[]{newStart, start},
                delta > 0 ? new int[]{start, newStart} : new int[]{end, buffered}
        };
    }

    private int computeNewBufferEnd(
            int offset,
            int delta,
            int total,
            int size,
            int[] cumulativeSizes
    ) {
        int end = findEndIndex(offset + delta, size, cumulativeSizes);
        return Math.min(total, end);
    }

    private int getRemainingBuffer(int offset, int buffered, int size, int[] cumulativeSizes) {
        return Math.min(buffered, findEndIndex(offset, size, cumulativeSizes) - findIndex(offset, cumulativeSizes));
    }

    private int findIndex(int position, int[] cumulativeSizes) {
        // With offsets {0, 101, 152, MAX}, position 120 has insertion point 2 and maps to 1. An
        // exact hit on 101 returns index 1 and so maps to 0.
        int index = Arrays.binarySearch(cumulativeSizes, position);
        if (index < 0) {
            index = -(index + 1);
        }
        return Math.max(0, index - 1);
    }

    private int cellKey(int row, int column) {
        // Row-major, matching the adapter position; with 5 columns, row 2 column 3 gives 13.
        return row * columnCount + column;
    }

    private int getTotalWidth() {
        // Second-to-last entry, because the last one is the sentinel.
        return columnOffsets[columnOffsets.length - 2];
    }

    private int getTotalHeight() {
        return rowOffsets[rowOffsets.length - 2];
    }

    private void removeCell(RecyclerView.Recycler recycler, int row, int column) {
        int index = cellKey(row, column);
        View view = (View) attachedViews.get(index);
        // Cells that are not attached are skipped, so detaching a range twice is harmless.
        if (view != null) {
            attachedViews.remove(index);
            removeView(view);
            recycler.recycleView(view);
        }
    }

    private void resetState() {
        attachedViews.clear();
        rowsBuffered = 0;
        columnsBuffered = 0;
        top = 0;
        left = 0;
    }

    private int computeScrollOffsetX(int position) {
        // Distance that brings the column fully into view: negative if it starts left of the
        // viewport, positive if it ends past the right edge. Example: left 200, width 300, column
        // 450..520 gives 20.
        int column = position % columnCount;
        int left = columnOffsets[column];
        int right = columnOffsets[column + 1];
        if (left < this.left) {
            return left - this.left;
        }
        if (right > this.left + getWidth()) {
            return right - (this.left + getWidth());
        }
        return 0;
    }

    private int computeScrollOffsetY(int position) {
        int row = position / columnCount;
        int top = rowOffsets[row];
        int bottom = rowOffsets[row + 1];
        if (top < this.top) {
            return top - this.top;
        }
        if (bottom > this.top + getHeight()) {
            return bottom - (this.top + getHeight());
        }
        return 0;
    }

    void scrollByCell(RecyclerView recyclerView, int position) {
        int xOffset = computeScrollOffsetX(position);
        int yOffset = computeScrollOffsetY(position);
        // RecyclerView.scrollBy routes back into scrollHorizontallyBy and scrollVerticallyBy, so
        // this manager's clamping applies.
        recyclerView.scrollBy(xOffset, yOffset);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int offset, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int viewportWidth = getWidth();
        int viewportHeight = getHeight();
        // The clamped delta is returned so RecyclerView knows how far the view actually moved.
        int delta = clampScrollDelta(this.left, offset, viewportWidth, getTotalWidth());
        offsetChildrenHorizontal(-delta);
        // Ranges are computed from the pre-scroll left, so this.left must be updated only after
        // this call.
        int[][] ranges = getRangesToFill(
                this.left,
                delta,
                columnCount,
                viewportWidth,
                columnOffsets,
                columnsBuffered
        );
        int bufferedColumnsEnd = computeNewBufferEnd(this.left, delta, columnCount, viewportWidth, columnOffsets);
        this.columnsBuffered = bufferedColumnsEnd;
        this.left += delta;
        // Counts rows from the top offset, capped at rowCount; the loops below touch that many
        // rows ending at rowsBuffered.
        int remainingBufferedRows = getRemainingBuffer(top, rowCount, viewportHeight, rowOffsets);
        for (int row = rowsBuffered - remainingBufferedRows; row < rowsBuffered; row++) {
            for (int column = ranges[0][0]; column < ranges[0][1]; column++) {
                // Attaches the newly exposed columns in every buffered row.
                addCell(recycler, row, column);
            }
        }
        for (int row = rowsBuffered - remainingBufferedRows; row < rowsBuffered; row++) {
            for (int column = ranges[1][0]; column < ranges[1][1]; column++) {
                // Detaches the columns that scrolled out of view.
                removeCell(recycler, row, column);
            }
        }
        return delta;
    }

    int getLeft() {
        return left;
    }

    int getTop() {
        return top;
    }

    @Override
    public int scrollVerticallyBy(int offset, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int viewportWidth = getWidth();
        int viewportHeight = getHeight();
        // Mirror of horizontal scrolling: rows change, and the buffered columns are kept.
        int delta = clampScrollDelta(this.top, offset, viewportHeight, getTotalHeight());
        offsetChildrenVertical(-delta);
        int[][] ranges = getRangesToFill(
                this.top,
                delta,
                rowCount,
                viewportHeight,
                rowOffsets,
                rowsBuffered
        );
        int bufferedRowsEnd = computeNewBufferEnd(this.top, delta, rowCount, viewportHeight, rowOffsets);
        this.rowsBuffered = bufferedRowsEnd;
        this.top += delta;
        // Column count from the left offset, capped at columnCount; it bounds the columns touched
        // in each changed row.
        int remainingBufferedColumns = getRemainingBuffer(left, columnCount, viewportWidth, columnOffsets);
        for (int row = ranges[0][0]; row < ranges[0][1]; row++) {
            for (int column = columnsBuffered - remainingBufferedColumns; column < columnsBuffered; column++) {
                addCell(recycler, row, column);
            }
        }
        for (int row = ranges[1][0]; row < ranges[1][1]; row++) {
            for (int column = columnsBuffered - remainingBufferedColumns; column < columnsBuffered; column++) {
                removeCell(recycler, row, column);
            }
        }
        return delta;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // All views are scrapped and the map is cleared, because every visible cell is attached
        // again below.
        detachAndScrapAttachedViews(recycler);
        attachedViews.clear();

        int viewportHeight = getHeight();
        int viewportWidth = getWidth();

        // Runs before the height check so top is already in the new row-height units.
        correctTopOffset();

        if (viewportHeight > prevHeight) {
            // Height increased: check if we need to adjust top to fill the space
            int totalHeight = getTotalHeight();
            // Growth that would show space past the content end pulls top back, but never below 0.
            int requiredTop = top + viewportHeight - totalHeight;
            if (requiredTop > 0) {
                // We need to scroll up to show more content
                top = Math.max(0, top - requiredTop);
            }
        }

        prevHeight = viewportHeight;

        // Clamps the scroll position; when the content is smaller than the viewport, min goes
        // negative and max returns 0.
        left = Math.max(0, Math.min(left, getTotalWidth() - viewportWidth));
        top = Math.max(0, Math.min(top, getTotalHeight() - viewportHeight));

        int startColumn = findIndex(left, columnOffsets);
        int endColumn = Math.min(columnCount, findEndIndex(left, viewportWidth, columnOffsets));
        int startRow = findIndex(top, rowOffsets);
        int endRow = Math.min(rowCount, findEndIndex(top, viewportHeight, rowOffsets));

        for (int row = startRow; row < endRow; row++) {
            for (int column = startColumn; column < endColumn; column++) {
                addCell(recycler, row, column);
            }
        }

        // findEndIndex(left, viewportWidth), the same value as endColumn; the same holds for rows.
        columnsBuffered = computeNewBufferEnd(0, left, columnCount, viewportWidth, columnOffsets);
        rowsBuffered = computeNewBufferEnd(0, top, rowCount, viewportHeight, rowOffsets);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // A new adapter clears every view and returns the scroll position to the origin.
        removeAllViews();
        resetState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is read, using the keys written by onSaveInstanceState.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            top = bundle.getInt("top");
            left = bundle.getInt("left");
            prevHeight = bundle.getInt("prevHeight");
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putInt("top", top);
        state.putInt("left", left);
        state.putInt("prevHeight", prevHeight);
        return state;
    }

    void setGrid(int columnCount, int rowCount, int[] columnWidths, int rowHeight, int gapOffset) {
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        this.gapOffset = gapOffset;
        // On the first call itemSize is 0, so prevItemSize equals rowHeight and correctTopOffset
        // changes nothing.
        this.prevItemSize = this.itemSize != 0 ? this.itemSize : rowHeight;
        this.itemSize = rowHeight;
        // Row and column offsets are rebuilt on each call, so attached views keep their old sizes
        // until the next layout.
        this.columnOffsets = buildOffsets(columnWidths);

        int[] rowHeights = new int[rowCount];
        Arrays.fill(rowHeights, rowHeight);
        this.rowOffsets = buildOffsets(rowHeights);
    }

    // Keeps the same row at the top when the row height changes.
    private void correctTopOffset() {
        if (prevItemSize != 0 && itemSize != 0 && prevItemSize != itemSize) {
            int total = top + gapOffset;
            // Integer division snaps to the start of the current row; example: top 100, gapOffset
            // 0, divider 1, old height 49, new height 99 give 100/50=2, so top becomes 2*100 =
            // 200.
            top = total / (prevItemSize + dividerSize) * (itemSize + dividerSize) - gapOffset;
            prevItemSize = itemSize;
        }
    }
}
