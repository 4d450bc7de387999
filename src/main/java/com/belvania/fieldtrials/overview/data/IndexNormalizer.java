/*
 * Maps absolute grid cell indices to indices into compacted storage in which grid rows that a
 * column's dataset maps to the same normalized row share one slot. Each column picks its dataset
 * through dsIdxs, and that dataset's transform from the plots turns the grid row into a normalized
 * row. It also groups the column datasets by the set of normalized rows they use and caches that
 * grouping.
 */
package com.belvania.fieldtrials.overview.data;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexNormalizer {
    /**
     * One row transform per dataset, indexed by position in datasets and then by grid row.
     */
    private final int[][] norm;
    private final List<Dataset> datasets;
    /**
     * For each grid column, the position of its dataset in datasets; a column dataset missing from
     * datasets makes the unboxing in the constructor throw.
     */
    private final int[] dsIdxs;
    private final Set<Dataset> colDatasets = new HashSet<>();
    /**
     * For each column, the column whose slot holds the fact id, used by normIdIdx.
     */
    private final int[] firstFactCols;
    private List<NormalizedRowGroup> cachedNormalizedRowGroups;

    IndexNormalizer(List<Dataset> datasets, Dataset[] dsCols, GridPlots plots, int[] firstFactCols) {
        this.norm = new int[datasets.size()][plots.count()];
        this.dsIdxs = new int[dsCols.length];
        this.firstFactCols = firstFactCols;
        this.datasets = datasets;
        Collections.addAll(colDatasets, dsCols);

        // Maps each dataset to its position in datasets.
        Map<Dataset, Integer> dsToColIdx = new HashMap<>();
        int i = 0;
        for (Dataset dataset : datasets) {
            dsToColIdx.put(dataset, i++);
        }
        for (int ci = 0; ci < dsCols.length; ci++) {
            dsIdxs[ci] = dsToColIdx.get(dsCols[ci]);
        }
        i = 0;
        for (Dataset dataset : datasets) {
            // Each transform replaces the array allocated above, so its length comes from
            // normalizationTransform.
            norm[i++] = plots.normalizationTransform(dataset);
        }
    }

    int normIdIdx(int absIdx) {
        return normIdx(absIdx, firstFactCols[absIdx % firstFactCols.length]);
    }

    public int normValueIdx(int absIdx) {
        return normIdx(absIdx, absIdx % dsIdxs.length);
    }

    /**
     * With 4 columns, absIdx 9 is column 1 and row 2; if that column's dataset maps row 2 to row
     * 0, the result is 0 * 4 + j.
     */
    private int normIdx(int absIdx, int j) {
        int dsColIdx = absIdx % dsIdxs.length;
        int rowIdx = absIdx / dsIdxs.length;  // integer division => integer
        return norm[dsIdxs[dsColIdx]][rowIdx] * dsIdxs.length + j;
    }

    public List<NormalizedRowGroup> getNormalizedRowGroups() {
        // Computed on the first call; later calls return the same cached list.
        if (cachedNormalizedRowGroups != null) {
            return cachedNormalizedRowGroups;
        }
        Set<String> colDatasetIds = new HashSet<>();
        final Multimap<Set<Integer>, Dataset> normIdxsToDatasets = MultimapBuilder.hashKeys().arrayListValues().build();
        for (Dataset dataset : colDatasets) {
            colDatasetIds.add(dataset.id);
        }
        for (int i = 0; i < datasets.size(); i++) {
            // Only datasets that appear as columns, matched by id, take part.
            if (!colDatasetIds.contains(datasets.get(i).id)) {
                continue;
            }
            Set<Integer> uniqueRowIdxs = new HashSet<>();
            for (int el : norm[i]) {
                uniqueRowIdxs.add(el);
            }
            // Column datasets with identical sets of distinct normalized rows share one key and
            // form one group.
            normIdxsToDatasets.put(uniqueRowIdxs, datasets.get(i));
        }

        cachedNormalizedRowGroups = new ArrayList<>();
        for (Set<Integer> rowIdxs : normIdxsToDatasets.keySet()) {
            final ArrayList<Integer> sortedRowIdxs = new ArrayList<>(rowIdxs);
            Collections.sort(sortedRowIdxs);
            cachedNormalizedRowGroups.add(new NormalizedRowGroup(new HashSet<>(normIdxsToDatasets.get(rowIdxs)), sortedRowIdxs));
        }

        // Groups with fewer rows come first; ties go to the group whose smallest dataset order is
        // lower.
        Collections.sort(cachedNormalizedRowGroups, (rg1, rg2) -> {
            int diff = rg1.rowIdxs.size() - rg2.rowIdxs.size();
            if (diff == 0) {
                int dsMinOrder1 = Integer.MAX_VALUE;
                for (Dataset dataset : rg1.datasets) {
                    dsMinOrder1 = Math.min(dsMinOrder1, dataset.order);
                }
                int dsMinOrder2 = Integer.MAX_VALUE;
                for (Dataset dataset : rg2.datasets) {
                    dsMinOrder2 = Math.min(dsMinOrder2, dataset.order);
                }
                diff = dsMinOrder1 - dsMinOrder2;
            }
            return diff;
        });

        return cachedNormalizedRowGroups;
    }


    public static class NormalizedRowGroup {
        public final Set<String> dmIds = new HashSet<>();
        public final Set<Dataset> datasets;
        public final List<Integer> rowIdxs;  // sorted
        public boolean hasSite = false;

        /**
         * hasSite becomes true if any dimension of any dataset in the group is a site dimension,
         * and dmIds collects all their dimension meta ids.
         */
        NormalizedRowGroup(Set<Dataset> datasets, List<Integer> rowIdxs) {
            this.datasets = datasets;
            this.rowIdxs = rowIdxs;
            for (Dataset dataset : datasets) {
                for (DatasetDimensionMeta ddm : dataset.getDatasetDimensionMetas()) {
                    hasSite = hasSite || ddm.dimensionMeta.isSite();
                    dmIds.add(ddm.dimensionMeta.id);
                }
            }
        }
    }
}
