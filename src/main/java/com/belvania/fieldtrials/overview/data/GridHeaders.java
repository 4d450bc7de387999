/*
 * Holds the overview grid's column headers as headSize rows by nCols columns, stored row by row in
 * flat arrays. Alongside them are per-column arrays: dataset, measurement, repetition, visit index
 * and two related column indexes. Callers fill it with setColumn and setHeader, then call
 * confirmHeaders once, which sorts the columns and builds the key-to-column index. confirmHeaders
 * drops the comparators, so setHeader must not follow it. After that, key lookups, updateHeader
 * and CompactedHeaderRow all work on the sorted order.
 */
package com.belvania.fieldtrials.overview.data;

import com.google.common.base.Joiner;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class GridHeaders {
    private Map<String, Integer> colByKey;
    private final String[] headerIds;
    private final String[] headers;
    private HeaderCmp[] headerCmps;
    private final Dataset[] datasets;
    private final MeasurementDescr[] mms;
    private final int[] reps;
    private final int[] prevRepFirstCols;
    private final int[] firstFactCols;
    private final int[] visitIdxs;
    final int headSize;
    final int nCols;

    GridHeaders(int headSize, int nCols) {
        this.headSize = headSize;
        this.nCols = nCols;
        headerIds = new String[headSize * nCols];
        headers = new String[headSize * nCols];
        headerCmps = new HeaderCmp[headSize * nCols];
        datasets = new Dataset[nCols];
        mms = new MeasurementDescr[nCols];
        reps = new int[nCols];
        prevRepFirstCols = new int[nCols];
        firstFactCols = new int[nCols];
        visitIdxs = new int[nCols];
    }

    void setColumn(int colIdx, Dataset ds, MeasurementDescr mm, int rep, int prevRepFirst, int firstFactCol, int visitIdx) {
        datasets[colIdx] = ds;
        mms[colIdx] = mm;
        reps[colIdx] = rep;
        prevRepFirstCols[colIdx] = prevRepFirst;
        firstFactCols[colIdx] = firstFactCol;
        visitIdxs[colIdx] = visitIdx;
    }

    /**
     * Cell index is row times nCols plus column; for example, nCols 4, row 1, column 2 gives 6. A
     * null id is stored as an empty string, so the sort's equals and the joined key never see
     * null, which Guava's Joiner rejects.
     */
    void setHeader(int rowIdx, int colIdx, @Nullable String id, String header, HeaderCmp headerCmp) {
        int idx = rowIdx * nCols + colIdx;
        headerIds[idx] = id == null ? "" : id;
        headers[idx] = header;
        headerCmps[idx] = headerCmp;
    }

    /**
     * sortOrder lists header rows in the order their ids are joined into a column key, which need
     * not be the display order.
     */
    void confirmHeaders(int[] sortOrder) {
        sort(0, 0, nCols);
        headerCmps = null;
        colByKey = new HashMap<>();
        for (int i = 0; i < nCols; i++) {
            // If two columns share a key, the later index wins.
            colByKey.put(key(i, sortOrder), i);
        }
    }

    /**
     * Sorts columns from to to-1 by this row's comparators, then sorts each run of equal ids by
     * the next row, so row 0 is the primary order. Example: row 0 ids B,A,B become A,B,B, and row
     * 1 is then sorted only within the two B columns.
     */
    private void sort(int row, int from, int to) {
        if (row >= headSize) {
            return;
        }
        if (from >= to - 1) {
            return;
        }
        List<Integer> ordering = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            ordering.add(i);
        }
        // Collections.sort is stable, so columns that compare equal keep their current order.
        Collections.sort(ordering, (a, b) -> {
            int idxA = nCols * row + a;
            int idxB = nCols * row + b;
            return headerCmps[idxA].compareTo(headerCmps[idxB]);
        });
        Object[] tmp = new Object[to - from];
        int[] tmpInt = new int[to - from];
        // The same ordering goes to every row's cells and to each per-column array, so a column's
        // headers and data move together.
        for (int r = 0; r < headSize; r++) {
            int rowOffset = r * nCols;
            CollectionUtils.swapAll(headerIds, rowOffset, ordering, from, to, tmp);
            CollectionUtils.swapAll(headers, rowOffset, ordering, from, to, tmp);
            CollectionUtils.swapAll(headerCmps, rowOffset, ordering, from, to, tmp);
        }
        CollectionUtils.swapAll(datasets, 0, ordering, from, to, tmp);
        CollectionUtils.swapAll(mms, 0, ordering, from, to, tmp);
        CollectionUtils.swapAll(reps, ordering, from, to, tmpInt);
        CollectionUtils.swapAll(prevRepFirstCols, ordering, from, to, tmpInt);
        CollectionUtils.swapAll(firstFactCols, ordering, from, to, tmpInt);
        CollectionUtils.swapAll(visitIdxs, ordering, from, to, tmpInt);
        String fromId = headerId(row, from);
        // Runs are split on header id, not on the comparator result, so the comparator must keep
        // equal ids adjacent for the nested sort to stay grouped.
        for (int i = from + 1; i < to; i++) {
            String id = headerId(row, i);
            if (!fromId.equals(id)) {
                sort(row + 1, from, i);
                from = i;
                fromId = id;
            }
        }
        sort(row + 1, from, to);
    }

    static String key(String[] components) {
        return Joiner.on("-").join(components);
    }

    private String key(int colIdx, int[] rowSortOrder) {
        String[] components = new String[headSize];
        for (int row = 0; row < headSize; row++) {
            // Example: with rowSortOrder {1,0}, id p7 in row 0 and id v2 in row 1 give "v2-p7".
            components[row] = headerId(rowSortOrder[row], colIdx);
        }
        return key(components);
    }

    IndexNormalizer makeIndexNormalizer(List<Dataset> datasets, GridPlots plots) {
        return new IndexNormalizer(datasets, this.datasets, plots, firstFactCols);
    }

    String headerId(int headRowIdx, int colIdx) {
        return headerIds[headRowIdx * nCols + colIdx];
    }

    String header(int headRowIdx, int colIdx) {
        return headers[headRowIdx * nCols + colIdx];
    }

    /**
     * Only the display text changes; ids, keys and spans stay as they were.
     */
    void updateHeader(int headRowIdx, int colIdx, String header) {
        headers[headRowIdx * nCols + colIdx] = header;
    }

    /**
     * dimIds must follow the row order of the sortOrder given to confirmHeaders, or the key will
     * not match.
     */
    @Nullable Integer colIdx(String[] dimIds) {
        return colByKey.get(key(dimIds));
    }

    @Nullable public Integer colIdx(String key) {
        return colByKey.get(key);
    }

    Dataset dataset(int colIdx) {
        // Indexes wrap by nCols, so with nCols 5, column 7 reads column 2.
        return datasets[colIdx % nCols];
    }

    MeasurementDescr mm(int colIdx) {
        return mms[colIdx % nCols];
    }

    int rep(int colIdx) {
        return reps[colIdx % nCols];
    }

    int prevRepFirstCol(int colIdx) {
        return prevRepFirstCols[colIdx % nCols];
    }

    int visitIdx(int colIdx) {
        // This one does not wrap, so colIdx must be below nCols.
        return visitIdxs[colIdx];
    }

}
