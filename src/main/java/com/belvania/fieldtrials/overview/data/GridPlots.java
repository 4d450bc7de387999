/*
 * Loads one trial's plots into parallel arrays indexed by plot position, with one column of
 * dimension ids and display names per visible dataset dimension meta. The main constructor builds
 * a single SQL query that joins each plot to its treatment, reference dimension and every plot
 * dimension, applies the overview filters and sort order, and unpacks each result row. filterBy
 * turns in-memory name and choice filters into a position map, and the copying constructor applies
 * that map to build a compacted instance. initPlotIdx must run once the arrays are filled, because
 * the lookup maps read them. normalizationTransform groups plots that share the same required
 * dimension ids.
 */
package com.belvania.fieldtrials.overview.data;

import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.j256.ormlite.dao.GenericRawResults;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.overview.filters.model.PlotOrder;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class GridPlots {
    /**
     * Position in visibleDdms of the test-subject dimension meta, or -1 when the trial is not a
     * customer trial or that meta is not visible.
     */
    private int refDimIdx = -1;

    /**
     * Maps plot id to row position; if two rows carry the same id, the later row overwrites the
     * earlier one.
     */
    private final Map<String, Integer> plotIdx = new HashMap<>();
    private final Map<Integer, String> treatmentIdByPlotIndex = new java.util.HashMap<Integer, String>();
    private final Map<Integer, String> treatmentNameByPlotIndex = new java.util.HashMap<Integer, String>();
    private final String[] ids;
    private final String[] treatmentIds;
    private final String[] treatmentNames;
    private final String[] names;
    private final Integer[] lengths;
    private final String[] referenceDimIds;
    private final String[] referenceDimNames;
    /**
     * Dimension-major: the first index is the position in visibleDdms and the second is the plot
     * row.
     */
    private final String[][] dimIds;
    private final String[][] dimNames;
    private final List<DatasetDimensionMeta> visibleDdms;

    /**
     * Holds exactly one row with an empty id, length 1, null references and no dimensions.
     * initPlotIdx is not called, so plotIdx and the treatment getters return null.
     */
    GridPlots() {
        visibleDdms = new ArrayList<>();
        ids = new String[]{""};
        treatmentIds = new String[]{""};
        treatmentNames = new String[]{""};
        names = new String[]{""};
        lengths = new Integer[]{1};
        referenceDimIds = new String[]{null};
        referenceDimNames = new String[]{null};
        dimIds = new String[0][];
        dimNames = new String[0][];
    }

    GridPlots(Dataset dataset, PersistentFilters filters, String hideForSiteId) throws SQLException {
        Trial trial = dataset.getTrial();
        // Compared by identity further down to locate refDimIdx.
        final DatasetDimensionMeta testSubjectDdm = trial.isCustomerTrial()? dataset.getFirstTestSubject() : null;
        final List<DatasetDimensionMeta> allDdms = dataset.getPlotDatasetDimensionMetas();
        // With a site id given, site dimension metas and null entries are left out of the selected
        // columns, though they are still joined and filtered below.
        if (hideForSiteId == null) {
            visibleDdms = allDdms;
        } else {
            visibleDdms = Lists.newArrayList(Iterables.filter(
                    allDdms, ddm -> ddm != null && !ddm.dimensionMeta.isSite()
            ));
        }

        List<String> plotDataParamList = new ArrayList<>();
        // Seven fixed columns; the name column falls back to the plot number when the name is
        // empty.
        StringBuilder plotCombinedInfoQuery = new StringBuilder("SELECT plot._id, plot.treatment_id, treatment.name, CASE WHEN plot.name = '' THEN plot.number ELSE plot.name END, plot.length, referenceDimId, rd.name");
        int ddmIdx = 0;
        for (DatasetDimensionMeta ddm : visibleDdms) {
            // Adds three columns per visible meta: dimension id, display name (the ddmLimitTo
            // override when it is non-empty, else the dimension name) and anonymized code. Aliases
            // carry the meta id, so meta 5 becomes d5 and ddmLimitTo5.
            plotCombinedInfoQuery.append(",d").append(ddm.getId()).append("._id, case when ddmLimitTo").append(ddm.getId()).append(".nameOverride = '' then d").append(ddm.getId()).append(".name else ddmLimitTo").append(ddm.getId()).append(".nameOverride end," +
                            "d").append(ddm.getId()).append(".anonymizedCode");
            if (ddm == testSubjectDdm)
                refDimIdx = ddmIdx;
            ddmIdx++;
        }

        plotCombinedInfoQuery.append(" FROM plot LEFT JOIN dimension rd ON rd._id = plot.referenceDimId  LEFT JOIN treatment ON treatment._id = plot.treatment_id ");

        // We select the plot values for each DatasetDimensionMeta requested.
        for (DatasetDimensionMeta ddm : allDdms) {
            // These are inner joins for every meta, hidden ones included, so a plot lacking a
            // matching dimension or ddmLimitTo row is dropped. It also lets the dimension filters
            // refer to d<id>._id for hidden site metas.
            plotCombinedInfoQuery.append(" JOIN dimension d").append(ddm.getId()).append(" ON d").append(ddm.getId()).append("._id = ").append(Plot.getDimensionAttr(ddm)).append(" join ddmLimitTo ddmLimitTo").append(ddm.getId()).append(
                            " on ddmLimitTo").append(ddm.getId()).append(".datasetDimensionMeta_id = ").append(ddm.getId()).append(" and ddmLimitTo").append(ddm.getId()).append(".dimension_id = ").append(Plot.getDimensionAttr(
                            ddm));
        }

        // The trial id must be the first parameter, since the filter helpers append theirs after
        // it in placeholder order.
        plotCombinedInfoQuery.append(" WHERE plot.trial_id = ? AND deleted = 0");
        plotDataParamList.add(trial.getId());

        OverviewFilterUtils.appendDimensionFilters(plotCombinedInfoQuery, plotDataParamList, filters, hideForSiteId, allDdms
                , "plot.referenceDimId", ddm -> "d" + ddm.getId() + "._id");

        OverviewFilterUtils.appendPlotRangeColumnFilters(plotCombinedInfoQuery, plotDataParamList, filters);

        plotCombinedInfoQuery.append(" ORDER BY ");
        // Walking order sorts by plot number; any other order sorts by the same name-or-number
        // expression that is selected.
        if (filters.inflatePlotOrder().equals(PlotOrder.WALKING_ORDER)) {
            plotCombinedInfoQuery.append("plot.number");
        } else {
            plotCombinedInfoQuery.append("CASE WHEN plot.name = '' THEN plot.number ELSE plot.name END");
        }

        // Expected width is 7 plus 3 per visible meta, for example 13 columns for two visible
        // metas.
        List<String[]> results = SharedStore.rows(plotCombinedInfoQuery, plotDataParamList, 7 + 3 * visibleDdms.size());

        ids = new String[results.size()];

        treatmentIds = new String[results.size()];
        treatmentNames = new String[results.size()];

        names = new String[results.size()];

        lengths = new Integer[results.size()];

        referenceDimIds = new String[results.size()];
        referenceDimNames = new String[results.size()];
        dimIds = new String[visibleDdms.size()][results.size()];
        dimNames = new String[visibleDdms.size()][results.size()];

        for (int i = 0; i < results.size(); i++) {
            ids[i] = results.get(i)[0];
            treatmentIds[i] = results.get(i)[1];
            treatmentNames[i] = results.get(i)[2];
            names[i] = results.get(i)[3];
            // Integer.parseInt throws on a null or non-numeric length.
            lengths[i] = Integer.parseInt(results.get(i)[4]);

            referenceDimIds[i] = results.get(i)[5];
            referenceDimNames[i] = results.get(i)[6];
            for (int j = 0; j < visibleDdms.size(); j++) {
                DatasetDimensionMeta ddm = visibleDdms.get(j);
                // Each meta's three columns start at 7 + 3j; for j = 1 they are columns 10, 11 and
                // 12.
                dimIds[j][i] = results.get(i)[7 + 3 * j];
                String displayOverride = results.get(i)[7 + 3 * j + 1];
                String anonymizationCode = results.get(i)[7 + 3 * j + 2];
                // The shown name is derived from the trial, the override and the anonymized code.
                dimNames[j][i] = ddm.getDimensionDisplayName(trial, displayOverride, anonymizationCode);
            }
        }
        initPlotIdx();
    }

    /**
     * plotFilter holds, for each row of original, its new position or -1 to drop it. Positions are
     * expected to be dense from 0, as filterBy produces. The visibleDdms list is shared with
     * original rather than copied.
     */
    GridPlots(GridPlots original, int[] plotFilter) {
        refDimIdx = original.refDimIdx;
        visibleDdms = original.visibleDdms;
        int count = 0;
        for (int v: plotFilter) {
            count += (v >= 0)? 1 : 0;
        }
        ids = new String[count];
        treatmentIds = new String[count];
        treatmentNames = new String[count];
        names = new String[count];
        lengths = new Integer[count];
        referenceDimIds = new String[count];
        referenceDimNames = new String[count];
        dimIds = new String[visibleDdms.size()][count];
        dimNames = new String[visibleDdms.size()][count];
        // Source rows are walked in order, so the relative plot order survives compaction.
        for (int src = 0; src < plotFilter.length; src++) {
            int dst = plotFilter[src];
            if (dst >= 0) {
                ids[dst] = original.ids[src];
                treatmentIds[dst] = original.treatmentIds[src];
                treatmentNames[dst] = original.treatmentNames[src];
                names[dst] = original.names[src];
                lengths[dst] = original.lengths[src];
                referenceDimIds[dst] = original.referenceDimIds[src];
                referenceDimNames[dst] = original.referenceDimNames[src];
                for (int dm = 0; dm < visibleDdms.size(); dm++) {
                    dimIds[dm][dst] = original.dimIds[dm][src];
                    dimNames[dm][dst] = original.dimNames[dm][src];
                }
            }
        }
        initPlotIdx();
    }

    /**
     * Rebuilds all three lookup maps from the filled arrays; a constructor that skips it leaves
     * them empty.
     */
    private void initPlotIdx() {
        for (int i = 0; i < ids.length; i++) {
            plotIdx.put(ids[i], i);
            treatmentIdByPlotIndex.put(i, treatmentIds[i]);
            treatmentNameByPlotIndex.put(i, treatmentNames[i]);
        }
    }

    public String getTreatmentId(int plotIndex) {
        return treatmentIdByPlotIndex.get(plotIndex);
    }

    public String getTreatmentName(int plotIndex) {
        return treatmentNameByPlotIndex.get(plotIndex);
    }

    /**
     * True when any dimension choice is selected or the plot-name text is non-empty.
     */
    boolean shouldBeFiltered(PersistentFilters filters) {
        return filters.selectedChoices.size() > 0 || !TextUtils.isEmpty(filters.plotName);
    }

    /**
     * A row is kept when its name matches and, for every filtered dimension meta, at least one of
     * its columns holds a requested raw value. Values are read row-major at nCols * row + col.
     */
    int[] filterBy(PersistentFilters filters, GridHeaders headers, GridValues values) {
        final boolean[] mask = new boolean[count()];
        Multimap<String, Integer> dimensionMetaIdToColumnIndexes = MultimapBuilder.hashKeys().arrayListValues().build();
        for (int col = 0; col < headers.nCols; col++) {
            dimensionMetaIdToColumnIndexes.put(headers.mm(col).uniqueId(), col);
        }

        final Pattern plotNamePattern;
        if (!TextUtils.isEmpty(filters.plotName)) {
            // Quoting makes every character of the filter text literal, and the surrounding .*
            // gives a case-insensitive substring match.
            plotNamePattern = Pattern.compile(".*" + Pattern.quote(filters.plotName) + ".*", Pattern.CASE_INSENSITIVE);
        } else {
            plotNamePattern = null;
        }
        for (int row = 0; row < count(); row++) {
            boolean match = true;
            if (plotNamePattern != null) {
                match = plotNamePattern.matcher(name(row)).matches();
            }
            for (Map.Entry<String, Collection<String>> filter : filters.selectedChoices.entrySet()) {
                String dimensionMetaUniqueId = filter.getKey();
                Collection<String> requestedChoices = filter.getValue();
                boolean hasMatchingChoice = false;
                // A filtered meta with no columns in headers leaves hasMatchingChoice false, which
                // hides every row.
                for (int col: dimensionMetaIdToColumnIndexes.get(dimensionMetaUniqueId)) {
                    String choice = values.rawValue(headers.nCols * row + col);
                    if (choice != null && requestedChoices.contains(choice)) {
                        hasMatchingChoice = true;
                        break;
                    }
                }
                match = match && hasMatchingChoice;
            }
            mask[row] = match;
        }

        // Kept rows get consecutive positions; a mask of true, false, true yields 0, -1, 1.
        int[] result = new int[count()];
        int visible = 0;
        for (int row = 0; row < count(); row++) {
            if (mask[row]) {
                result[row] = visible++;
            } else {
                result[row] = -1;
            }
        }
        return result;
    }

    int count() {
        return ids.length;
    }

    int countDms() {
        // Counts visible dimension metas, not plots.
        return dimIds.length;
    }

    Integer plotIdx(String plotId) {
        return plotIdx.get(plotId);
    }

    String id(int plotIdx) {
        return ids[plotIdx];
    }

    String name(int plotIdx) {
        return names[plotIdx];
    }

    Integer length(int plotIdx) {
        return lengths[plotIdx];
    }

    String referenceName(int plotIdx) {
        return referenceDimNames[plotIdx];
    }
    String referenceId(int plotIdx) {
        return referenceDimIds[plotIdx];
    }

    String referenceDMId() {
        // Returns null when no test-subject meta is visible.
        return refDimIdx >= 0 ? dmId(refDimIdx) : null;
    }

    String dimName(int dm, int plotIdx) {
        return dimNames[dm][plotIdx];
    }

    String dmId(int dm) {
        return visibleDdms.get(dm).dimensionMeta.id;
    }

    String dmName(int dm) {
        return visibleDdms.get(dm).dimensionMeta.name;
    }

    boolean isCustomReference(int dm, int plotIdx) {
        // True only in the test-subject column when the plot's dimension differs from its
        // reference dimension; with refDimIdx at -1 no non-negative dm matches, so no array is
        // read.
        return dm == refDimIdx && !dimIds[refDimIdx][plotIdx].equals(referenceId(plotIdx));
    }

    /**
     * Scores each plot by how many of its visible dimension ids, plus its reference id, are in the
     * set. The strict comparison keeps the earliest plot on a tie, and null is returned when no
     * plot scores above zero or there are no plots.
     */
    public Integer bestMatchIdx(Set<String> ddmIds) {
        int maxMatches = 0;
        Integer maxMatchPlotIdx = null;

        for (int idx = 0; idx < count(); ++idx) {
            int matches = 0;

            for (int dm = 0; dm < countDms(); ++dm) {
                if (ddmIds.contains(dimIds[dm][idx])) {
                    matches += 1;
                }
            }

            if (ddmIds.contains(referenceId(idx))) {
                matches += 1;
            }

            if (matches > maxMatches) {
                maxMatches = matches;
                maxMatchPlotIdx = idx;
            }
        }
        return maxMatchPlotIdx;
    }

    /**
     * Adds this plot's id from every visible dimension column, not the reference id.
     */
    void addDimIds(Set<String> out, int plotIdx) {
        for (String[] dim : dimIds) {
            out.add(dim[plotIdx]);
        }
    }

    /**
     * Returns, for each plot, the position of the plot that represents it. Datasets with plots get
     * the identity map; otherwise plots with the same required-dimension id tuple point to the
     * first one seen.
     */
    int[] normalizationTransform(Dataset dataset) {
        final int plotCount = count();
        int[] raw = new int[plotCount];

        if (dataset.hasPlots()) {
            for (int i = 0; i < plotCount; ++i) {
                raw[i] = i;
            }
            return raw;
        }

        // hash ONLY required dimensions
        List<Integer> keyDimIndexes = new ArrayList<>();

        // Only required metas whose dimension meta equals a visible one contribute a column;
        // required metas that are not visible are ignored.
        for (DatasetDimensionMeta ddm : dataset.getDatasetDimensionMetas()) {
            if (ddm.isRequired()) {
                int didx = 0;
                for (DatasetDimensionMeta visibleDdm : visibleDdms) {
                    if (ddm.dimensionMeta.equals(visibleDdm.dimensionMeta)) {
                        keyDimIndexes.add(didx);
                    }
                    didx += 1;
                }
            }
        }

        Map<String, Integer> dimensionTupleToPlotIndex = new HashMap<>();

        // With tuples a-x, b-x, a-x the result is 0, 1, 0. With no key columns every tuple is
        // empty, so every plot maps to 0.
        for (int plotIdx = 0; plotIdx < count(); ++plotIdx) {
            final int finalIndex = plotIdx;
            String dimsTuple = Joiner.on("-").join(Iterables.transform(
                            keyDimIndexes, dimIndex -> dimIds[dimIndex][finalIndex]
            ));

            Integer matchPlotIdx = dimensionTupleToPlotIndex.get(dimsTuple);
            if (matchPlotIdx == null) {
                raw[plotIdx] = plotIdx;
                dimensionTupleToPlotIndex.put(dimsTuple, plotIdx);
            } else {
                raw[plotIdx] = matchPlotIdx;
            }
        }

        return raw;
    }

    public boolean hasPlotWithId(String plotId) {
        // A linear scan over the ids array with equals, separate from the plotIdx map lookup.
        return Arrays.asList(ids).contains(plotId);
    }
}
