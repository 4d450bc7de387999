/*
 * Reads and counts the datasets of trials through ORMLite, mostly with raw SQL. The expected
 * number of measurements comes from datasetMeasurementsMultiplier and MeasurementsCounter, which
 * multiply the level counts of required dimensions by plot counts. The number of measurements
 * taken comes from one query built by makeRequiredMeasurementsTakenQuery, grouped by visit and,
 * optionally, by the levels of one dimension. Query text and its params list are built side by
 * side, so each value must be appended in the same order as its placeholder. DatasetDims preloads
 * dimension data for a set of trials, pairing each dataset's plot metas with those of its trial's
 * master dataset.
 */
package com.belvania.fieldtrials.backend.db.dao;

import androidx.core.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.utils.CollectionUtils;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DatabaseUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DatasetDao extends BaseDao<Dataset, String> implements DeletableByTrialEntity {
    private static final String TAG = "DatasetDao";

    public DatasetDao(final ConnectionSource connectionSource, final Class<Dataset> dataSetClass) throws SQLException {
        super(connectionSource, dataSetClass);
    }

    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        final DeleteBuilder<Dataset, String> datasetDeleteBuilder = deleteBuilder();
        // Removes every dataset whose trial is not in trialIds, so only datasets of the listed
        // trials remain.
        datasetDeleteBuilder.where().notIn("trial_id", trialIds);
        datasetDeleteBuilder.delete();
    }

    /**
     * Returns the builder rather than running it, so callers can embed it as a subquery of dataset
     * ids, as DatasetLinkedEntityDao does inside notIn.
     */
    public QueryBuilder<Dataset, String> getIdByTrials(final List<String> trialIds) throws SQLException {
        QueryBuilder<Dataset, String> datasetSelectBuilder = queryBuilder();
        datasetSelectBuilder.selectColumns("_id");
        datasetSelectBuilder.where().in("trial_id", trialIds);
        return datasetSelectBuilder;
    }

    public List<Dataset> byTrial(final String trialId) throws SQLException {
        // Datasets come back in ascending "order"; each one then loads its measurement metas,
        // dimension metas and trait limits with separate queries, so the cost grows with the
        // number of datasets.
        List<Dataset> datasets = queryBuilder().orderBy("order", true).where().eq("trial_id", trialId).query();
        for (Dataset dataset : datasets) {
            dataset.fetchMeasurementMetas();
            dataset.fetchDatasetDimensionMetas();
            dataset.fetchTraitLimits();
        }
        return datasets;
    }

    public List<String> idsByTrials(String... trialIds) throws SQLException {
        List<String> ids = new ArrayList<>();
        // The placeholder count equals the number of varargs, so each trial id binds to one "?" in
        // the IN list.
        String query = "SELECT _id FROM dataset WHERE trial_id IN (" + DatabaseUtils.placeholders(trialIds.length) + ")";
        try (GenericRawResults<String[]> result = queryRaw(query, trialIds)) {
            for (String[] colArray : result) {
                ids.add(colArray[0]);
            }
        } catch (SQLException | RuntimeException e) {
            // Database and runtime errors pass through unchanged; any other exception, such as one
            // raised while closing the results, is dropped and the ids read so far are returned.
            throw e;
        } catch (Exception ignored) {
        }
        return ids;
    }

    /*
     * The number of measurements expected:
     * For each required dataset dimension, the number of valid levels is multiplied in
     * For datasets with plots the number of plots in the trial is multiplied in
     */
    public long datasetMeasurementsMultiplier(Dataset dataset) throws SQLException {

        // Only required dimension metas that are not used for plots and that have at least one
        // allowed level appear here, so other metas add no factor.
        Map<String, Integer> requiredDimensionCountsByDDMId = getRequiredDimCountsByDDMId(dataset);

        // Example: required dimensions with 3 and 4 allowed levels in a trial with 10 plots give 3
        // * 4 * 10 = 120; with no required dimensions and no plots the result stays 1.
        long multiplier = 1;
        if (requiredDimensionCountsByDDMId.size() > 0) {
            for (Integer count : requiredDimensionCountsByDDMId.values()) {
                multiplier *= count;
            }
        }

        if (dataset.hasPlots()) {
            long plotsCount = ((TrialDao) getDao(Trial.class)).countPlots(dataset.trial.getId());
            // A trial with no plots leaves the multiplier unchanged instead of zeroing it.
            if (plotsCount > 0) {
                multiplier *= plotsCount;
            }
        }

        return multiplier;
    }

    private Map<String, Integer> getRequiredDimCountsByDDMId(Dataset dataset) throws SQLException {
        // The inner join with ddmlimitto drops metas that have no allowed levels, and the count is
        // the number of allowed levels per meta, keyed by meta id.
        return queryRawMap("SELECT ddm._id, COUNT(limit_to.dimension_id) AS c\n" +
                        " FROM\n" +
                        "     datasetdimensionmeta ddm\n" +
                        "         JOIN\n" +
                        "     ddmlimitto limit_to ON limit_to.datasetDimensionMeta_id = ddm._id\n" +
                        " WHERE dataset_id = ? AND ddm.required AND NOT ddm.useForPlot\n" +
                        " GROUP BY ddm._id", DataType.STRING, DataType.INTEGER,
                dataset.getId());

    }

    /*
     * Counts all required measurements taken for this dataset
     * If dataset has visits, returns sum of measurements present in all visits
     */
    public long countRequiredMeasurementsTaken(Dataset dataset, ScheduledVisitObservationDao.ScheduledObservations scheduledVisitObservations,
                                               Map<String, Integer> dmToPlotOrder) throws SQLException {
        Map<String, Long> counts = countRequiredMeasurementsTakenByVisitId(dataset, scheduledVisitObservations,
                dmToPlotOrder);
        // Adds up the per-visit counts; with no measurement columns the map is empty and the total
        // is 0.
        long total = 0;
        for (Long count : counts.values()) {
            total += count;
        }

        return total;
    }

    /**
     * Counts and groups measurement for all scheduledVisits for which measurements are requested
     *
     * @param dataset                   - the dataset to count measurements
     * @param scheduledVisitObservation - requested scheduledVisits to count
     * @param dmToPlotOrder             - map from dimension meta id to plot order
     * @return - the map from visit id to taken fact count
     * @throws SQLException if any error occur while executing SQLs
     */
    private Map<String, Long> countRequiredMeasurementsTakenByVisitId(Dataset dataset,
                                                                      ScheduledVisitObservationDao.ScheduledObservations scheduledVisitObservation,
                                                                      Map<String, Integer> dmToPlotOrder) throws SQLException {

        Map<String, Long> result = new HashMap<>();
        StringBuilder query = new StringBuilder();
        ArrayList<String> params = new ArrayList<>();

        // The query runs only when measurement columns exist; otherwise the map stays empty.
        if (makeRequiredMeasurementsTakenQuery(query, params, dataset, scheduledVisitObservation, dmToPlotOrder, null, new ArrayList<>())) {
            try (GenericRawResults<String[]> cursor = queryRaw(query, params)) {
                for (String[] rawResult : cursor) {
                    // Column 0 is the visit id and column 1 the summed count "c" from the built
                    // query.
                    result.put(rawResult[0], Long.parseLong(rawResult[1], 10));
                }
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception exception) {
                LogUtils.e(TAG, "Error closing cursor", exception);
            }
        }

        return result;
    }

    /*
     * constructs query for counting required measurements per visit (and per level of forDimension, if given),
     * restricted to the selected dimension levels.
     * returns false if no measurements are expected
     */
    private boolean makeRequiredMeasurementsTakenQuery(StringBuilder query, List<String> params,
                                                       Dataset dataset,
                                                       ScheduledVisitObservationDao.ScheduledObservations scheduledVisitObservation,
                                                       Map<String, Integer> dmToPlotOrder,
                                                       DatasetDimensionMeta forDimension,
                                                       List<Pair<DatasetDimensionMeta, IdOrDate>> selections) throws SQLException {
        // Params must follow placeholder order in the text: scheduled visit ids in the select list
        // first, then the trial id of the plot join, the dataset id, the selection values, and
        // finally the required meta ids.
        query.append("SELECT f.visit_id, ");

        boolean measurementsExpected = true;

        if (forDimension != null) {
            // When counting per level, the level column is selected as dim_id so it can be grouped
            // on and read as the second column.
            query.append(String.format(Locale.US, "f.dim_%d AS dim_id,", forDimension.getOrder()));
        }
        Iterable<String> measurementColumns;
        // With visits, each measurement column is counted only for its own scheduled visit; the
        // internal numbers and the scheduled visit ids are paired by position, so the two lists
        // must have the same order and length.
        if (scheduledVisitObservation.hasVisits(dataset)) {
            // building: (CASE WHEN v.scheduledVisit_id = ? THEN COUNT(mes_N) ELSE 0 END) + ...
            measurementColumns =
                    Iterables.transform(scheduledVisitObservation.internalNumbers(dataset), measurementNumber ->
                            String.format(Locale.US,
                                    "(CASE WHEN v.scheduledVisit_id = ? THEN COUNT(mes_%d) ELSE 0 END)",
                                    measurementNumber));
            for (String scheduledVisitId : scheduledVisitObservation.scheduledVisitIds(dataset)) {
                params.add(scheduledVisitId);
            }
        } else {
            // Without visits, every measurement meta contributes COUNT of its mes column, so each
            // non-null value counts once.
            measurementColumns = Iterables.transform(dataset.getMeasurementMetas(), traitAttrNum ->
                    String.format(Locale.US, "COUNT(mes_%d)",
                            traitAttrNum.getOrder()));
        }

        if (Iterables.isEmpty(measurementColumns)) {
            // No columns means nothing can be measured; the partly built query is left unused
            // because the caller checks the return value.
            measurementsExpected = false;
        } else {
            Joiner.on("+").appendTo(query, measurementColumns);
            query.append(" AS c FROM fact f ");
            if (scheduledVisitObservation.hasVisits(dataset)) {
                query.append(" JOIN visit v ON f.visit_id = v._id ");
            }
            if (dataset.hasPlots()) {
                // IS rather than = lets facts and plots with a NULL reference dimension still
                // match each other.
                query.append(" JOIN plot p ON p.trial_id = ? AND f.referenceDimId IS p.referenceDimId");

                params.add(dataset.trial.getId());

                for (DatasetDimensionMeta ddm : dataset.getDatasetDimensionMetas()) {
                    if (!ddm.useForPlot) {
                        continue;
                    }

                    // A plot meta missing from dmToPlotOrder adds no join condition, which leaves
                    // that dimension unconstrained.
                    Integer plotOrder = dmToPlotOrder.get(ddm.dimensionMeta.id);
                    if (plotOrder == null) {
                        continue;
                    }

                    String dimension = Fact.getDimensionAttr(ddm);
                    // Ties the fact's dimension value to the plot column at the master's plot
                    // order, so each fact joins only to its own plot.
                    query.append(" AND f.").append(dimension).append(" IS p.dim_").append(plotOrder);
                }
            }
            query.append(" WHERE NOT f.deleted AND f.dataset_id = ?\n");
            params.add(dataset.getId());

            if (scheduledVisitObservation.hasVisits(dataset)) {
                query.append(" AND NOT v.deleted ");
            }
            for (Pair<DatasetDimensionMeta, IdOrDate> selection : selections) {
                // The grouped dimension is skipped so that all its levels are counted; only plot
                // and required selections narrow the rows.
                if ((selection.first.useForPlot || selection.first.isRequired()) && !selection.first.equals(forDimension)) {
                    query.append(String.format(Locale.US, " AND f.dim_%d = ?\n", selection.first.getOrder()));
                    params.add(selection.second.getString());
                }
            }
            for (DatasetDimensionMeta dm : dataset.getDatasetDimensionMetas()) {
                if (!dm.required) {
                    continue;
                }
                // Facts whose required dimension holds a level outside that meta's allowed levels
                // are not counted.
                query.append(" AND f.dim_").append(dm.getOrder()).append(" IN (SELECT l.dimension_id FROM ddmlimitto l WHERE l.datasetDimensionMeta_id = ?)");
                params.add(dm.getId());
            }
            // Earlier fragments end with a newline, a space or a closing parenthesis, so GROUP BY
            // needs no leading space.
            query.append("GROUP BY f.visit_id");
            if (forDimension != null) {
                query.append(", dim_id");
            }
        }
        return measurementsExpected;
    }

    /*
     * counts required measurements at current dimension selects, summed over all visits, by dimension id
     */
    public Map<String, Long> countRequiredMeasurementsTakenByDimId(Dataset dataset, DatasetDimensionMeta ddm,
                                                                   List<Pair<DatasetDimensionMeta, IdOrDate>> selections,
                                                                   ScheduledVisitObservationDao.ScheduledObservations scheduledVisitObservation,
                                                                   Map<String, Integer> dmToPlotOrder) throws SQLException {
        Map<String, Map<String, Long>> factsCounts = countRequiredMeasurementsTakenByDimVisitId(dataset, ddm,
                selections, scheduledVisitObservation, dmToPlotOrder);
        Map<String, Long> dimFactCounts = new HashMap<>();
        // Sums each level's per-visit counts; for example, a level with visit counts 3 and 4 gets
        // 7.
        for (Map.Entry<String, Map<String, Long>> vc : factsCounts.entrySet()) {
            long sum = 0;
            for (long s : vc.getValue().values()) {
                sum += s;
            }

            dimFactCounts.put(vc.getKey(), sum);
        }
        return dimFactCounts;
    }

    /*
     * counts required measurements at current dimension selects, by dimension id and visit id.
     * if ddm is neither required nor used for plot, every dimension of ddm gets the same per-visit counts
     */
    public Map<String, Map<String, Long>> countRequiredMeasurementsTakenByDimVisitId(Dataset dataset,
                                                                             DatasetDimensionMeta ddm,
                                                                             List<Pair<DatasetDimensionMeta, IdOrDate>> selections,
                                                                             ScheduledVisitObservationDao.ScheduledObservations scheduledVisitObservation,
                                                                             Map<String, Integer> dmToPlotOrder) throws SQLException {
        Map<String, Map<String, Long>> dimFactCounts = new HashMap<>();
        StringBuilder query = new StringBuilder();
        ArrayList<String> params = new ArrayList<>();

        DatasetDimensionMeta forDimension = ddm;
        // Only required or plot metas can be grouped per level; other metas fall back to the
        // unsplit per-visit counts.
        if (!ddm.isRequired() && !ddm.useForPlot) {
            forDimension = null;
        }

        if (forDimension == null) {
            // in case ddm is of neither type, all dim levels are valid
            Map<String, Long> result = countRequiredMeasurementsTakenByVisitId(dataset, scheduledVisitObservation, dmToPlotOrder);
            for (Dimension dl : ddm.getDimensions()) {
                // Every level is mapped to the same map instance, so changing one entry changes
                // them all.
                dimFactCounts.put(dl.getId(), result);
            }
        } else if (makeRequiredMeasurementsTakenQuery(query, params, dataset, scheduledVisitObservation, dmToPlotOrder,
                forDimension, selections)) {
            GenericRawResults<String[]> cursor = queryRaw(query, params);
            // Row columns are visit id, dim_id and count, matching the select list built when
            // forDimension is set.
            for (String[] row : cursor) {
                String visit = row[0];
                String dim = row[1];
                long count = Long.parseLong(row[2], 10);
                // The inner map is created on the first row of each level, and later rows add one
                // visit each.
                if (!dimFactCounts.containsKey(dim)) {
                    dimFactCounts.put(dim, new HashMap<>());
                }

                dimFactCounts.get(dim).put(visit, count);
            }
        }

        return dimFactCounts;
    }

    // counts number of plots for every valid dimension level for this ddm in datasets that use plots
    private Map<String, Integer> countPlotsByDimId(Dataset dataset, DatasetDimensionMeta ddm,
                                                   List<Pair<DatasetDimensionMeta, IdOrDate>> selections) throws SQLException {
        // Datasets without plots get an empty map, which the multiplier turns into a plot count of
        // 1.
        if (!dataset.hasPlots()) {
            return new HashMap<>();
        }

        StringBuilder query = new StringBuilder();
        List<String> params = new ArrayList<>();

        String select;
        // For a plot meta, plots are grouped by the column at its master's order, giving one count
        // per level; otherwise the constant "1" gives a single group with the total count.
        if (ddm.useForPlot) {
            select = "dim_" + ddm.master.getOrder();
        } else {
            select = "1";
        }
        query.append(String.format(Locale.US,
                "SELECT %s, COUNT(*) FROM plot WHERE NOT deleted AND trial_id = ? ", select));
        params.add(dataset.getTrial().getId());

        for (Pair<DatasetDimensionMeta, IdOrDate> selection : selections) {
            // Other plot selections restrict the plots counted, while the meta being grouped is
            // left open so that all its levels appear.
            if (selection.first.useForPlot && !selection.first.equals(ddm)) {
                query.append(String.format(Locale.US, " AND dim_%d = ?\n", selection.first.master.getOrder()));
                params.add(selection.second.getString());
            }
        }
        query.append(String.format(Locale.US, "GROUP BY %s", select));
        return queryRawMap(query.toString(), DataType.STRING, DataType.INTEGER,
                CollectionUtils.toStringArray(params));
    }

    public String getMasterId(String trialId) throws SQLException {
        // Null when the trial has no dataset with a plot meta.
        return masterIds(Lists.newArrayList(trialId)).get(trialId);
    }

    public Map<String, String> masterIds(List<String> trialIds) throws SQLException {
        String query = "SELECT\n" +
                "    d.trial_id,\n" +
                "    d._id\n" +
                "FROM\n" +
                "    dataset d\n" +
                "        JOIN\n" +
                "    datasetdimensionmeta ddm ON ddm.useForPlot = 1 AND ddm.dataset_id = d._id\n" +
                "WHERE\n" +
                "    d.trial_id IN (" + DatabaseUtils.placeholders(trialIds.size()) + ")\n" +
                "ORDER BY\n" +
                "    d.`order`, d._id";

        Map<String, String> masterIdsByTrialId = new HashMap<>();
        for (String[] row : queryRaw(query, CollectionUtils.toStringArray(trialIds))) {
            String trialId = row[0];
            String datasetId = row[1];
            // Only the first dataset seen per trial is kept, so later candidates never replace it.
            if (!masterIdsByTrialId.containsKey(trialId)) {
                masterIdsByTrialId.put(trialId, datasetId);
            }
        }
        return masterIdsByTrialId;
    }

    public Dataset getMaster(String trialId) throws SQLException {
        // there can be multiple datasets marked as "master", so simply return first by order
        String masterDatasetId = getMasterId(trialId);
        if (masterDatasetId != null) {
            return queryForId(masterDatasetId);
        } else {
            return null;
        }
    }

    public void fetchTrial(Dataset dataset) throws SQLException {
        // Replaces the partial trial reference with the full row loaded by id; dataset.trial must
        // already hold the id.
        dataset.trial = Dao.trial.queryForId(dataset.trial.getId());
    }

    /**
     * Caches required dimension counts for calculating expected measurement multipliers
     */
    public class MeasurementsCounter {
        private Dataset dataset;
        /**
         * Selected values per meta; a non-empty selection removes that meta's factor from the
         * multipliers.
         */
        private List<Pair<DatasetDimensionMeta, IdOrDate>> selectedValues;
        private Map<String, Integer> requiredDimensionCountsByDDMId;

        public MeasurementsCounter(Dataset dataset, List<Pair<DatasetDimensionMeta, IdOrDate>> selectedValues) {
            this.dataset = dataset;
            this.selectedValues = selectedValues;
            try {
                requiredDimensionCountsByDDMId = getRequiredDimCountsByDDMId(dataset);
            } catch (SQLException e) {
                LogUtils.e(TAG, "error calculating required dimension counts", e);
                // On a query failure the counts are empty, so multipliers reduce to plot counts
                // alone.
                requiredDimensionCountsByDDMId = new HashMap<>();
            }
        }

        /**
         * @param ddm ddm for which multipliers to calculate. ddm can be
         *            both required and used for plot
         * @return The multipliers to apply to any given combination of dimension values, mapped by dimension id.
         */
        public Map<String, Long> getMultipliersByDimensionId(DatasetDimensionMeta ddm) {
            try {
                // Plot counts are queried once per call and shared by every level of ddm.
                Map<String, Integer> plotCountsByDimLevel = countPlotsByDimId(dataset, ddm, selectedValues);
                Map<String, Long> multipliersByDimId = new HashMap<>();
                for (Dimension d : ddm.getDimensions()) {
                    long multiplier = measurementsMultiplier(plotCountsByDimLevel, ddm, d.getId());
                    multipliersByDimId.put(d.getId(), multiplier);
                }

                return multipliersByDimId;
            } catch (SQLException e) {
                LogUtils.e(DatasetDao.TAG, "error calculating missing measurement counts", e);
            }
            // Reached only after a database error, and returns an empty map instead of partial
            // results.
            return new HashMap<>();
        }

        private long measurementsMultiplier(Map<String, Integer> plotCountsByDimLevel, DatasetDimensionMeta ddm, String dimId) {
            int plotCount;
            if (ddm.useForPlot) {
                Integer dimPlotCount = plotCountsByDimLevel.get(dimId);
                // Example: plot counts {A: 5} give level A a count of 5, while a level with no
                // plots gets max(1, 0) = 1.
                plotCount = Math.max(1, dimPlotCount == null ? 0 : dimPlotCount);
            } else {
                int allPlotsCount = 0;
                // For a non-plot meta the map holds a single "1" entry, so the sum is the total
                // plot count.
                for (int i : plotCountsByDimLevel.values()) {
                    allPlotsCount += i;
                }
                plotCount = Math.max(1, allPlotsCount);
            }

            int missingPlotsCountNProduct = plotCount;

            outer:
            for (String requiredDdmId : requiredDimensionCountsByDDMId.keySet()) {
                // ddm's own dimensions are not multiplied in
                if (requiredDdmId.equals(ddm.getId())) {
                    continue;
                }
                Integer requiredDimCountValue = requiredDimensionCountsByDDMId.get(requiredDdmId);
                int requiredDimCount = requiredDimCountValue == null ? 0 : requiredDimCountValue;

                // dimensions with a non-empty selection are not multiplied in
                for (Pair<DatasetDimensionMeta, IdOrDate> selection : selectedValues) {
                    if (selection.first.getId().equals(requiredDdmId) && !selection.second.isEmpty()) {
                        continue outer;
                    }
                }

                // Example: plot count 5 and one other unselected required meta with 3 levels give
                // 15; a selected meta keeps it at 5.
                missingPlotsCountNProduct *= requiredDimCount;
            }

            return missingPlotsCountNProduct;
        }
    }

    /**
     * Reads various stuff used for constructing widget scopes for a set of trials
     */
    public static class DatasetDims {
        /**
         * Trial id to master dataset id, filled from masterIds; stays empty when no trials are
         * given.
         */
        private Map<String, String> masterDsByTrial = new HashMap<>();
        /**
         * Dataset id to its set of allowed dimension ids across all its metas; a set, so ids
         * repeated across metas count once.
         */
        private SetMultimap<String, String> validDimIdsByDs =
                MultimapBuilder.hashKeys().hashSetValues().build();
        //plot DDM order, master plot DDM order
        private ArrayListMultimap<String, Pair<Integer, Integer>> plotDDMOrdersByDs =
                ArrayListMultimap.create();
        /**
         * Dataset id to the internal orders of its required metas that are not used for plots.
         */
        private ArrayListMultimap<String, Integer> requiredDDMOrdersByDs = ArrayListMultimap.create();

        public DatasetDims(List<String> trialIds) throws SQLException {
            // With no trials every map stays empty, so all lookups return empty collections, and
            // both max methods return 0.
            if (trialIds.size() == 0) {
                return;
            }

            // read all valid dimensions for all datasets
            String allDims = "SELECT\n" +
                    "    d._id,\n" +
                    "    l.dimension_id\n" +
                    "FROM\n" +
                    "    ddmlimitto l\n" +
                    "        JOIN\n" +
                    "    datasetdimensionmeta ddm ON ddm._id = l.datasetDimensionMeta_id\n" +
                    "        JOIN\n" +
                    "    dataset d ON d._id = ddm.dataset_id\n" +
                    "WHERE\n" +
                    "    d.trial_id IN (" + DatabaseUtils.placeholders(trialIds.size()) + ")";

            for (String[] row : Dao.dataset.queryRaw(allDims, CollectionUtils.toStringArray(trialIds))) {
                String datasetId = row[0];
                String dimensionId = row[1];
                validDimIdsByDs.put(datasetId, dimensionId);
            }

            // read all plot DDM internal orders
            masterDsByTrial = Dao.dataset.masterIds(trialIds);
            Map<Pair<String, String>, Integer> plotDDMOrders = new HashMap<>();

            List<String> masterDatasetsIds = Lists.newArrayList(masterDsByTrial.values());
            String masterPlotDDMs = "SELECT\n" +
                    "    d.trial_id,\n" +
                    "    ddm.dimensionMeta_id,\n" +
                    "    ddm.internalOrder\n" +
                    "FROM\n" +
                    "    datasetdimensionmeta ddm\n" +
                    "        JOIN\n" +
                    "    dataset d ON d._id = ddm.dataset_id\n" +
                    "WHERE\n" +
                    "    ddm.useForPlot = 1\n" +
                    "    AND d._id IN (" + DatabaseUtils.placeholders(masterDatasetsIds.size()) + ")";

            for (String[] row : Dao.dataset.queryRaw(masterPlotDDMs, CollectionUtils.toStringArray(masterDatasetsIds))) {
                String trialId = row[0];
                String dimId = row[1];
                Integer order = Integer.parseInt(row[2], 10);
                // Keyed by trial and dimension meta, so a dataset's plot meta can find the
                // master's order for the same dimension.
                plotDDMOrders.put(new Pair<>(trialId, dimId), order);
            }

            // read plot and required DDM's for each dataset
            String dddmOrdersRequest = "SELECT\n" +
                    "    d._id,\n" +
                    "    d.trial_id,\n" +
                    "    ddm.dimensionMeta_id,\n" +
                    "    ddm.internalOrder,\n" +
                    "    ddm.useForPlot\n" +
                    "FROM\n" +
                    "    datasetdimensionmeta ddm\n" +
                    "        JOIN\n" +
                    "    dataset d ON d._id = ddm.dataset_id\n" +
                    "WHERE\n" +
                    "    (ddm.useForPlot OR ddm.required)\n" +
                    "    AND d.trial_id IN (" + DatabaseUtils.placeholders(trialIds.size()) + ")\n" +
                    "ORDER BY\n" +
                    "    ddm.dimensionMeta_id";

            for (String[] row : Dao.dataset.queryRaw(dddmOrdersRequest, CollectionUtils.toStringArray(trialIds))) {
                String datasetId = row[0];
                String trialId = row[1];
                String dimId = row[2];
                Integer order = Integer.parseInt(row[3], 10);

                // add plot or required ddm order
                boolean useForPlot = Integer.parseInt(row[4], 10) != 0;
                Pair<String, String> key = new Pair<>(trialId, dimId);

                // plot ddm
                if (useForPlot && plotDDMOrders.containsKey(key)) {
                    Integer plotOrder = plotDDMOrders.get(key);
                    plotDDMOrdersByDs.put(datasetId, new Pair<>(order, plotOrder));
                }
                // required dimension
                if (!useForPlot) {
                    // Required metas are recorded only when not used for plots, because plot metas
                    // are handled through the pairs above.
                    requiredDDMOrdersByDs.put(datasetId, order);
                }
            }
        }

        // returns plot DDM orders for given dataset as Pairs of
        // [0] - ddm order which clarifies dimension level
        // [1] - plot attr order, which clarifies level to check for validity
        public List<Pair<Integer, Integer>> plotDDMOrders(String datasetId) {
            return plotDDMOrdersByDs.get(datasetId);
        }


        // same as above, but use master dataset id to derive dataset id
        public List<Pair<Integer, Integer>> masterPlotDDMOrders(String trialId) {
            // A trial without a master looks up a null key, which ArrayListMultimap allows, giving
            // an empty list.
            return plotDDMOrdersByDs.get(masterDsByTrial.get(trialId));
        }


        // returns orders for required fields that aren't used for plots
        public List<Integer> requiredDDMOrders(String datasetId) {
            return requiredDDMOrdersByDs.get(datasetId);
        }

        public Set<String> validDimIds(String datasetId) {
            return validDimIdsByDs.get(datasetId);
        }

        public int maxPlotDDMOrder() {
            int max = 0;
            for (Pair<Integer, Integer> pair : plotDDMOrdersByDs.values()) {
                // Looks at both the dataset's own order and the master's order, so the result
                // covers every dim column either one refers to.
                max = Math.max(max, Math.max(pair.first, pair.second));
            }
            return max;
        }

        public int maxRequiredOrPlotDDMOrder() {
            int max = maxPlotDDMOrder();
            // Also covers required metas, so the result is the highest order across all plot and
            // required metas.
            for (int order : requiredDDMOrdersByDs.values()) {
                max = Math.max(max, order);
            }
            return max;
        }
    }
}
