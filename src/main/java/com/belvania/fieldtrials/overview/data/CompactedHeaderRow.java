/*
 * Turns the flat header grid into spans. In each header row, neighbouring columns with the same
 * header id merge into one span. A row is only split inside its parent span, so a span never
 * crosses a boundary of the row above. Each span keeps its width, a colour number and one of its
 * columns, from which the label is read live.
 */
package com.belvania.fieldtrials.overview.data;

import java.util.ArrayList;
import java.util.List;

class CompactedHeaderRow {
    private GridHeaders grid;
    private int rowIdx;
    private List<Integer> counts = new ArrayList<>();
    private List<Integer> colorNumbers = new ArrayList<>();
    private List<Integer> anyColIdxs = new ArrayList<>(); // Use any of the columns that are part of this span to get an appropriate label (in case we update the label)

    private CompactedHeaderRow(GridHeaders grid, int rowIdx) {
        this.grid = grid;
        this.rowIdx = rowIdx;
    }

    private void add(int count, int colorNumber, int anyColIdx) {
        counts.add(count);
        colorNumbers.add(colorNumber);
        anyColIdxs.add(anyColIdx);
    }

    int count() {
        return counts.size();
    }

    int spanCount(int headerIdx) {
        return counts.get(headerIdx);
    }

    String label(int headerIdx) {
        return grid.header(rowIdx, anyColIdx(headerIdx));
    }

    int colorNumber(int headerIdx) {
        return colorNumbers.get(headerIdx);
    }

    int anyColIdx(int headerIdx) {
        return anyColIdxs.get(headerIdx);
    }

    static CompactedHeaderRow[] compact(GridHeaders grid, boolean collapsedRowVisible) {
        CompactedHeaderRow[] rows = new CompactedHeaderRow[grid.headSize];
        for (int i = 0; i < grid.headSize; i++) {
            rows[i] = new CompactedHeaderRow(grid, i);
        }
        // Colour numbers are assigned at row 0 when the collapsed row is visible, and at row 1
        // otherwise; deeper rows inherit the number of their parent span.
        compact(rows, 0, grid, 0, grid.nCols, collapsedRowVisible ? 0 : 1, 0);
        return rows;
    }

    /**
     * Scans columns i0 up to, but not including, i1; the extra pass at i1 flushes the last span.
     * Example, ids A,A,B with i0=0 and i1=3: this yields spans of width 2 (last column 1) and
     * width 1 (last column 2), and each is recursed into on the next row over its own columns.
     */
    private static void compact(CompactedHeaderRow[] rows, int rowIdx, GridHeaders grid, int i0, int i1, int mergeUntilRow, int colorNumber) {
        if (rowIdx >= rows.length) {
            return;
        }
        int count = 0;
        String curId = "";
        for (int i = i0; i <= i1; i++) {
            // On the first pass count is 0, so the else branch runs and the span is started before
            // curId is ever compared.
            if (count > 0 && (i == i1 || !grid.headerId(rowIdx, i).equals(curId))) {
                if (rowIdx == mergeUntilRow) {
                    // At the colouring row, a span's colour is its index across the whole row, not
                    // just within its parent; for example, the third span of row 1 gets 2.
                    colorNumber = rows[rowIdx].count();
                }
                rows[rowIdx].add(count, colorNumber, i - 1);
                compact(rows, rowIdx + 1, grid, i - count, i, mergeUntilRow, colorNumber);
                if (rowIdx == mergeUntilRow) {
                    colorNumber++;
                }
                // The column that ended the span starts the next one.
                count = 1;
            } else {
                count++;
            }
            if (i < i1)  {
                curId = grid.headerId(rowIdx, i);
            }
        }
    }
}
