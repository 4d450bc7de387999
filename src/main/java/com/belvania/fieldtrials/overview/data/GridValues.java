/*
 * Gathers, for a grid of plot rows and header columns, each cell's fact id, measurement id, raw
 * value and any non-default unit, and which fact and measurement pairs have extras with a comment
 * or file. fetchFacts runs one query per dataset, and the constructor places each returned value
 * by building a column key and asking GridHeaders for its column. Cells are addressed by absolute
 * index row * grid.nCols + column. Ids and values go through the IndexNormalizer, so rows mapped
 * to the same normalized row share one slot, while measurement ids are kept per absolute index.
 */
package com.belvania.fieldtrials.overview.data;

import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GridValues {
    /**
     * Fact ids, stored at normIdIdx, which swaps the column for firstFactCols[column], so all
     * columns mapped to one first column share a single id slot.
     */
    private final String[] valueIds;
    /**
     * Measurement ids indexed directly by absolute cell index; free-dimension cells hold null.
     */
    private final String[] brameTorIds;
    /**
     * Raw values stored at normValueIdx, which keeps the column but remaps the row.
     */
    private final String[] values;
    /**
     * Keyed by normalized value index; only holds a unit the fact used that differs from its
     * measurement's own unit.
     */
    private final Map<Integer, String> unitIds = new HashMap<>();
    /**
     * A pair with a null measurement id makes hasExtras true for every cell of that fact.
     */
    private Set<FactBrameTorPair> measurementsWithExtras = new HashSet<>();
    public final IndexNormalizer norm;
    private final GridHeaders grid;
    private final Map<String, Unit> units;

    GridValues(Map<String, List<String[]>> rawFacts,
               GridHeaders grid,
               String trialId,
               List<Dataset> dsCols,
               List<DimensionMeta> nonPlotDMCols,
               GridPlots plots) throws SQLException {
        this.grid = grid;
        // The normalizer must exist before initCell below calls setId and setRawValue.
        norm = grid.makeIndexNormalizer(dsCols, plots);
        valueIds = new String[plots.count() * grid.nCols];
        brameTorIds = new String[plots.count() * grid.nCols];
        values = new String[plots.count() * grid.nCols];

        units = SharedStore.units(null);

        for (Dataset dataset : dsCols) {
            List<DatasetDimensionMeta> ddms = dataset.getFreeDatasetDimensionMetas(null);
            List<BrameTor> nonRankingMMs = Lists.newArrayList(dataset.getNonRankingMMs());
            // Column key layout: visit id, dataset id with sequence number, measurement id, then
            // the non-plot dimension values.
            String[] colDims = new String[1 + nonPlotDMCols.size() + 2];
            // Row key layout: visit id, dataset id, measurement id, plot id, then the non-plot
            // dimension values; facts with equal keys are told apart only by their sequence
            // number.
            String[] lastRowKey = new String[nonPlotDMCols.size() + 4];
            Multiset<String> rowSeqNumbers = HashMultiset.create();

            List<String[]> factRows = rawFacts.get(dataset.id);
            if (factRows == null) {
                continue;
            }
            for (String[] row : factRows) {
                String plotId = row[0];
                String factId = row[1];
                String repId = row[2];

                Integer rowIdx = plots.plotIdx(plotId);
                if (rowIdx == null) {  // facts without a known plot go to the first row
                    rowIdx = 0;
                }

                // Free dimensions come first, then measurements, each taking a value and a unit
                // column; with 2 non-plot dimensions, i = 0 reads its value at index 5 and i = 1
                // at index 7.
                for (int i = 0; i < ddms.size() + nonRankingMMs.size(); i++) {
                    int speedIdx = (nonPlotDMCols.size() + 3) + 2 * i;
                    final BrameTor measurement = i < ddms.size() ? null : nonRankingMMs.get(i - ddms.size());

                    String currMMId;
                    String unitId;
                    if (i < ddms.size()) {
                        currMMId = DDMMeasurementDescr.asUniqueId(ddms.get(i).id);
                        unitId = null;
                    } else {
                        currMMId = MMMeasurementDescr.asUniqueId(measurement.id);
                        unitId = row[speedIdx + 1];
                        // The unit is dropped when empty, when the measurement has no unit, or
                        // when it equals that unit.
                        if (TextUtils.isEmpty(unitId) || measurement.unit == null || unitId.equals(measurement.unit.getId())) {
                            unitId = null;
                        }
                    }

                    // Null visit and plot ids become "" so they still form a key.
                    colDims[0] = repId == null ? "" : repId;
                    lastRowKey[0] = colDims[0];
                    lastRowKey[1] = dataset.id;
                    colDims[2] = currMMId;
                    lastRowKey[2] = currMMId;
                    lastRowKey[3] = plotId == null ? "" : plotId;

                    System.arraycopy(row, 3, lastRowKey, 4, nonPlotDMCols.size());
                    String rowKey = GridHeaders.key(lastRowKey);

                    // The count is read before rowKey is added at the end of the iteration, so the
                    // first fact with a key gets "<dataset>-0" and the next identical one
                    // "<dataset>-1"; with rows ordered by creation time, older facts get lower
                    // numbers.
                    colDims[1] = String.format(Locale.US, "%s-%d", dataset.id, rowSeqNumbers.count(rowKey));
                    System.arraycopy(row, 3, colDims, 3, nonPlotDMCols.size());

                    initCell(colDims, rowIdx, factId, row[speedIdx], unitId, measurement == null ? null : measurement.id);
                    rowSeqNumbers.add(rowKey);
                }
            }
        }

        // Loads extras of the trial's datasets that are not deleted, belong to a fact and carry a
        // comment or a file name, as fact id and measurement id pairs.
        for (String[] factMM : SharedStore.rows("SELECT"
                + "    e.fact_id,"
                + "    e.brameTor_id"
                + " FROM"
                + "    extra e"
                + "        JOIN"
                + "    dataset d ON d._id = e.dataset_id"
                + " WHERE"
                + "    d.trial_id = ?"
                + "    AND NOT e.deleted"
                + "    AND e.fact_id IS NOT NULL"
                + "    AND ((e.comment != '' AND e.comment IS NOT NULL)" // only remember extras with a comment or a file
                + "         OR (e.filename != '' AND e.filename IS NOT NULL))", Collections.singletonList(trialId), 2)) {

            measurementsWithExtras.add(new FactBrameTorPair(factMM[0], factMM[1]));
        }
    }

    /**
     * Builds one SQL query per dataset and returns its rows by dataset id; its select list fixes
     * the row layout the constructor indexes into.
     */
    static Map<String, List<String[]>> fetchFacts(Dataset plotDs,
                                                  List<Dataset> dsCols,
                                                  List<DimensionMeta> nonPlotDMCols,
                                                  PersistentFilters filters,
                                                  String trialsSiteDM) throws SQLException {
        Map<String, List<String[]>> rawFacts = new HashMap<>();
        for (Dataset dataset : dsCols) {
            List<DatasetDimensionMeta> ddms = dataset.getFreeDatasetDimensionMetas(null);
            List<BrameTor> nonRankingMMs = Lists.newArrayList(dataset.getNonRankingMMs());

            // Arguments must be appended in the same order as their placeholders appear in sb.
            List<String> preparedStatementArgs = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT plot._id, fact._id, fact.visit_id");
            for (DimensionMeta dm : nonPlotDMCols) {
                final Optional<DatasetDimensionMeta> ddm
                        = dataset.findDDM(dm);
                if (ddm.isPresent()) {
                    sb.append(",COALESCE(fact.").append(Fact.getDimensionAttr(ddm.get())).append(", '')");
                } else {
                    // A constant keeps column positions aligned for datasets lacking this
                    // dimension.
                    sb.append(",''");  // meta is not available in the dataset
                }
            }
            for (DatasetDimensionMeta dim : ddms) {
                // NULL fills the unit slot so free dimensions use the same two-column stride as
                // measurements.
                sb.append(",fact.").append(Fact.getDimensionAttr(dim)).append(",NULL");
            }
            for (BrameTor mm : nonRankingMMs) {
                sb.append(",").append(Fact.getMeasurementAttrName(mm)).append(",").append(Fact.getUnitAttrName(mm));
            }
            sb.append(" FROM fact ");

            if (plotDs == null) {
                // This join never matches, so every fact is kept with a null plot id and the
                // constructor puts it in row 0.
                sb.append(" LEFT JOIN plot ON 1 = 0 ");
            } else {
                sb.append(" JOIN plot ON plot.trial_id = ? AND plot.deleted = 0 ");
                preparedStatementArgs.add(dataset.getTrial().getId());
            }
            if (dataset.hasPlots()) {
                // SQLite's IS treats two nulls as equal, so facts and plots both lacking a
                // reference dimension still match.
                sb.append(" AND fact.referenceDimId IS plot.referenceDimId ");
            }

            for (DatasetDimensionMeta ddm : dataset.getDatasetDimensionMetas()) {
                // Dimensions whose master is used for plots must match the plot's value for the
                // fact to join that plot.
                if (ddm.master != null && ddm.master.useForPlot) {
                    String dimAttr = Fact.getDimensionAttr(ddm);
                    String plDimAttr = Plot.getDimensionAttr(ddm.master);
                    sb.append(" AND fact.").append(dimAttr).append(" IS plot.").append(plDimAttr);
                }
            }

            sb.append(" WHERE fact.dataset_id = ? AND NOT fact.deleted ");
            preparedStatementArgs.add(dataset.getId());

            OverviewFilterUtils.appendDimensionFilters(sb, preparedStatementArgs, filters, trialsSiteDM,
                    dataset.getDatasetDimensionMetas(), "fact.referenceDimId", ddm -> "fact." + Fact.getDimensionAttr(ddm));
            OverviewFilterUtils.appendPlotRangeColumnFilters(sb, preparedStatementArgs, filters);
            if (plotDs != null) {
                OverviewFilterUtils.appendDimensionFilters(sb, preparedStatementArgs, filters, trialsSiteDM,
                        plotDs.getPlotDatasetDimensionMetas(), "plot.referenceDimId", ddm -> "plot." + Plot.getDimensionAttr(ddm));
            }

            // This order fixes the sequence numbers the constructor gives to facts sharing a row
            // key.
            sb.append(" ORDER BY fact.createdTimestamp, fact._id");
            // Column count: 3 leading columns, one per non-plot dimension and two per free
            // dimension or measurement.
            rawFacts.put(dataset.id, SharedStore.rows(sb, preparedStatementArgs,
                    3 + nonPlotDMCols.size() + 2 * (ddms.size() + nonRankingMMs.size())));
        }
        return rawFacts;
    }

    int count() {
        return valueIds.length;
    }

    String id(int absIdx) {
        return valueIds[norm.normIdIdx(absIdx)];
    }

    String mmId(int absIdx) {
        return brameTorIds[absIdx];
    }

    /**
     * With 10 columns, absIdx 23 gives rowStart 20; the id is read at the previous visit's first
     * column in that row, or null when the grid reports none.
     */
    String prevRepId(int absIdx) {
        int rowStart = absIdx / grid.nCols * grid.nCols;
        int prevRepIdx = grid.prevRepFirstCol(absIdx);
        if (prevRepIdx < 0) {
            return null;
        }
        return id(rowStart + prevRepIdx);
    }

    private String unitId(int absIdx) {
        return unitIds.get(norm.normValueIdx(absIdx));
    }

    void setId(int absIdx, String id) {
        valueIds[norm.normIdIdx(absIdx)] = id;
    }

    void setMMId(int absIdx, String id) {
        brameTorIds[absIdx] = id;
    }

    private void initCell(String[] colKey, int plotRow, String id, String value, String unitId, String measuredMeId) {
        Integer colIdx = grid.colIdx(colKey);
        // Column keys absent from the grid's headers are dropped without storing anything.
        if (colIdx == null) {  // no such column in the grid
            return;
        }
        int cellIdx = plotRow * grid.nCols + colIdx;
        setId(cellIdx, id);
        setMMId(cellIdx, measuredMeId);
        setRawValue(cellIdx, value, unitId);
    }

    void setRawValue(int absIdx, String rawValue, String UnitId) {
        int valueIdx = norm.normValueIdx(absIdx);
        values[valueIdx] = rawValue;
        // A null unit leaves any unit already stored for that slot in place.
        if (UnitId != null) {
            unitIds.put(valueIdx, UnitId);
        }

    }

    String rawValue(int absIdx) {
        return values[norm.normValueIdx(absIdx)];
    }

    boolean isEmpty(int absIdx) {
        return TextUtils.isEmpty(values[norm.normValueIdx(absIdx)]);
    }

    /**
     * Values are parsed with the type of the measurement the grid assigns to this cell's column.
     */
    Object parsedValue(int absIdx) {
        String rawValue = rawValue(absIdx);
        if (TextUtils.isEmpty(rawValue)) {
            return null;
        }
        return DynamicValuesHelper.stringToObject(grid.mm(absIdx).type(), rawValue);
    }

    String value(int absIdx, String unitId) {
        Object parsedValue = parsedValue(absIdx);
        if (parsedValue == null) {
            return "";
        }
        // Converts from the stored unit, which is null unless the fact used a non-default unit, to
        // the requested unit.
        return grid.mm(absIdx).format(parsedValue, unitId(absIdx), unitId, units);
    }

    void setHasExtras(int absIdx, boolean hasExtras) {
        String id = id(absIdx);
        // Cells without a fact id are skipped; only the pair for this cell's measurement is added
        // or removed.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (hasExtras) {
            measurementsWithExtras.add(new FactBrameTorPair(id, mmId(absIdx)));
        } else {
            measurementsWithExtras.remove(new FactBrameTorPair(id, mmId(absIdx)));
        }
    }

    boolean hasExtras(int absIdx) {
        final String id = id(absIdx);
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        final String mmId = mmId(absIdx);
        // The second lookup matches extras stored with a null measurement id for the same fact.
        return measurementsWithExtras.contains(new FactBrameTorPair(id, mmId)) || measurementsWithExtras.contains(
                new FactBrameTorPair(id, null));
    }

    /**
     * Value equality on both ids, nulls allowed, so pairs work as hash set elements.
     */
    private static class FactBrameTorPair {
        final String factId;
        final String mmId;

        FactBrameTorPair(String factId, String mmId) {
            this.factId = factId;
            this.mmId = mmId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FactBrameTorPair that = (FactBrameTorPair) o;
            return Objects.equals(factId, that.factId) && Objects.equals(mmId, that.mmId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(factId, mmId);
        }
    }

    /** Copies the values of the rows that stay visible (mapping entry >= 0) into a new, smaller grid. */
    GridValues(GridValues gridValues, List<Dataset> dsCols, GridPlots gridPlots, int[] origRowIdxToSeqNumOrMinusOne) {
        grid = gridValues.grid;  // share grid and units
        units = gridValues.units;

        norm = grid.makeIndexNormalizer(dsCols, gridPlots);
        valueIds = new String[gridPlots.count() * grid.nCols];
        brameTorIds = new String[gridPlots.count() * grid.nCols];
        values = new String[gridPlots.count() * grid.nCols];
        // Sharing the set means setHasExtras on either grid is visible in both.
        measurementsWithExtras = gridValues.measurementsWithExtras; // share the info about extras

        for (int sourceIdx = 0; sourceIdx < gridValues.count(); sourceIdx++) {
            int targetRow = origRowIdxToSeqNumOrMinusOne[sourceIdx / grid.nCols];
            int column = sourceIdx % grid.nCols;
            if (targetRow >= 0) {
                int targetIdx = targetRow * grid.nCols + column;
                // Each side reads and writes through its own normalizer, so the copy is laid out
                // for gridPlots rather than the source plots.
                setId(targetIdx, gridValues.id(sourceIdx));
                setMMId(targetIdx, gridValues.mmId(sourceIdx));
                setRawValue(targetIdx, gridValues.rawValue(sourceIdx), gridValues.unitId(sourceIdx));
            }
        }
    }
}
