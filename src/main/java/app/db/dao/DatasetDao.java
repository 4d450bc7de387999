/*
 * Reads and prunes dataset rows and precomputes per-trial plot layout data. Each trial resolves to
 * one dataset, picked by mapTrialToDatasetId from those datasets that have a plotted dimension
 * meta. Both findByTrial and DatasetCache rely on that choice. DatasetCache runs its raw queries
 * once in its constructor, through the shared datasetDao on ChangeReasonLogs. After that it
 * answers lookups from memory, so it reflects the database only as it was at construction.
 */
package app.db.dao;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;

import app.collect.AppComponent;
import app.collect.ListMultiMap;
import app.collect.ListUtils;
import app.collect.SetMultiMap;
import app.messages.android.ChangeReasonLogs;
import app.messages.android.SqlArgs;
import app.messages.android.SqlPlaceholders;
import app.util.Pair2;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatasetDao extends BaseDao implements Pruner {

    public DatasetDao(ConnectionSource connectionSource, Class<Dataset> clazz) throws SQLException {
        super(connectionSource, (Class) clazz);
    }

    @Override
    @SneakyThrows
    public void prune(List<String> trialIds) {
        // Keeps only datasets of the listed trials. Tables scoped to datasets are pruned against
        // queryIdsByTrials instead.
        DeleteBuilder deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("trial_id", trialIds);
        deleteBuilder.delete();
    }

    /**
     * Returns an unexecuted builder selecting only _id, so callers can embed it as an IN subquery,
     * as DatasetScopedDao.prune does.
     */
    @SneakyThrows
    public QueryBuilder queryIdsByTrials(List<String> candidateTrialIds) {
        QueryBuilder queryBuilder = queryBuilder();
        queryBuilder.selectColumns("_id").where().in("trial_id", candidateTrialIds);
        return queryBuilder;
    }

    /**
     * Returns null when the trial has no dataset with a plotted dimension meta, because
     * getIdForTrial then finds no entry.
     */
    @SneakyThrows
    public Dataset findByTrial(String trialId) {
        final String datasetId = getIdForTrial(trialId);
        if (datasetId != null) {
            return (Dataset) queryForId(datasetId);
        }
        return null;
    }

    /**
     * Runs the batch mapping with a one-element list and reads back the same key, so a single
     * trial gets the same dataset choice as the batch form.
     */
    public String getIdForTrial(String trialId) {
        final String mapKey = trialId;
        List<String> items = ListUtils.listOf(new String[]{mapKey});
        final Map<String, String> mapping = mapTrialToDatasetId(items);
        return mapping.get(mapKey);
    }

    /**
     * The inner join keeps only datasets with at least one useForPlot dimension meta, and a
     * dataset can appear once for each such meta. Trials with no such dataset are absent from the
     * returned map.
     */
    @SneakyThrows
    public Map<String, String> mapTrialToDatasetId(List<String> trialIds) {
        // Rows come sorted by the dataset's order column and then by _id, so the first row seen
        // for a trial belongs to its lowest-ordered dataset.
        String query = "SELECT\n" +
                "    d.trial_id,\n" +
                "    d._id\n" +
                "FROM\n" +
                "    dataset d\n" +
                "        JOIN\n" +
                "    datasetdimensionmeta ddm ON ddm.useForPlot = 1 AND ddm.dataset_id = d._id\n" +
                "WHERE\n" +
                "    d.trial_id IN (" + SqlPlaceholders.forCount(trialIds.size()) + ")\n" +
                "ORDER BY\n" +
                "    d.`order`, d._id";

        String[] whereArgs = SqlArgs.toArray(trialIds);
        GenericRawResults<String[]> results = queryRaw(query, whereArgs);

        final Map<String, String> map = new HashMap<>();

        // Keeping only the first row per trial lets the sort decide. Example: datasets A (order 2)
        // and B (order 1) on trial T. B's rows arrive first, so T maps to B, and later rows for A
        // or repeats for B are ignored.
        for (String[] rst : results) {
            final String did = rst[0];
            final String id = rst[1];

            // put once
            if (!map.containsKey(did)) {
                map.put(did, id);
            }
        }

        return map;
    }

    /**
     * Holds plot layout data for a set of trials. Everything is keyed by dataset id, except the
     * trial-to-dataset map.
     */
    public static class DatasetCache {
        private Map<String, String> datasetIdByTrial = new HashMap<>();

        private SetMultiMap<String, String> dimensionIdsByDataset;
        private ListMultiMap<String, Pair2<Integer, Integer>> plotMetasByDataset;
        private ListMultiMap<String, Integer> hiddenOrderByDataset;

        /**
         * With no trial ids, the multimaps stay empty and datasetIdByTrial stays an empty map, so
         * both max methods return 0.
         */
        @SneakyThrows
        public DatasetCache(List<String> trialIds) {
            dimensionIdsByDataset = AppComponent.builder().withSetValues().build();
            plotMetasByDataset = ListMultiMap.create();
            hiddenOrderByDataset = ListMultiMap.create();

            if (trialIds.size() == 0) {
                return;
            }

            // Map dataset ids to the dimension ids they are limited to
            String datasetLimitToDimensionsQuery =
                    "SELECT\n" +
                    "    d._id,\n" +
                    "    l.dimension_id\n" +
                    "FROM\n" +
                    "    ddmlimitto l\n" +
                    "        JOIN\n" +
                    "    datasetdimensionmeta ddm ON ddm._id = l.datasetDimensionMeta_id\n" +
                    "        JOIN\n" +
                    "    dataset d ON d._id = ddm.dataset_id\n" +
                    "WHERE\n" +
                    "    d.trial_id IN (" + SqlPlaceholders.forCount(trialIds.size()) + ")";

            // Each row adds one dimension id to its dataset's set. This covers every dataset of
            // the trials, not only the chosen ones.
            GenericRawResults<String[]> dimensionsByDataset = ChangeReasonLogs.datasetDao.queryRaw(datasetLimitToDimensionsQuery, SqlArgs.toArray(trialIds));
            for (String[] values : dimensionsByDataset) {
                dimensionIdsByDataset.put(values[0], values[1]);
            }

            // Must run before the next query, whose id list is the set of datasets chosen here.
            datasetIdByTrial = ChangeReasonLogs.datasetDao.mapTrialToDatasetId(trialIds);

            // Keyed by trial id and dimension meta id. It holds the internalOrder of that meta in
            // the trial's chosen dataset, and the later loop uses it as the reference order.
            Map<Pair2<String, String>, Integer> internalOrderMap = new HashMap<>();

            List<String> mappedDatasetIds = ListUtils.copyOf(datasetIdByTrial.values());
            String datasetDimensionInfoQuery =
                    "SELECT\n" +
                    "    d.trial_id,\n" +
                    "    ddm.dimensionMeta_id,\n" +
                    "    ddm.internalOrder\n" +
                    "FROM\n" +
                    "    datasetdimensionmeta ddm\n" +
                    "        JOIN\n" +
                    "    dataset d ON d._id = ddm.dataset_id\n" +
                    "WHERE\n" +
                    "    ddm.useForPlot = 1\n" +
                    "    AND d._id IN (" + SqlPlaceholders.forCount(mappedDatasetIds.size()) + ")";
            String[] whereArgs = SqlArgs.toArray(mappedDatasetIds);
            GenericRawResults<String[]> results = ChangeReasonLogs.datasetDao.queryRaw(datasetDimensionInfoQuery, whereArgs);
            for (String[] rst : results) {
                String tid = rst[0];
                String dmid = rst[1];
                Integer order = Integer.parseInt(rst[2], 10);
                internalOrderMap.put(new Pair2<>(tid, dmid), order);
            }

            String plotOrderQuery =
                    "SELECT\n" +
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
                    "    AND d.trial_id IN (" + SqlPlaceholders.forCount(trialIds.size()) + ")\n" +
                    "ORDER BY\n" +
                    "    ddm.dimensionMeta_id";
            whereArgs = SqlArgs.toArray(trialIds);
            results = ChangeReasonLogs.datasetDao.queryRaw(plotOrderQuery, whereArgs);
            // A plotted row whose meta is also plotted in the trial's chosen dataset adds the pair
            // (this dataset's internalOrder, the chosen dataset's internalOrder). For example, a
            // meta at 3 here and at 1 in the chosen dataset adds (3, 1). A row that is only
            // required adds its internalOrder to the hidden list instead. Each dataset's lists
            // follow dimensionMeta_id order.
            for (String[] rst : results) {
                String did = rst[0];
                String tid = rst[1];
                String dmid = rst[2];
                Integer order = Integer.parseInt(rst[3], 10);
                boolean plot = Integer.parseInt(rst[4], 10) != 0;

                Pair2<String, String> key = new Pair2<>(tid, dmid);
                if (plot && internalOrderMap.containsKey(key)) {
                    Integer inner = internalOrderMap.get(key);
                    Pair2<Integer, Integer> asPair = new Pair2<>(order, inner);
                    plotMetasByDataset.put(did, asPair);
                }

                if (!plot) {
                    hiddenOrderByDataset.put(did, order);
                }
            }
        }

        /**
         * Resolves the trial through datasetIdByTrial first, so it returns the metas of the
         * trial's chosen dataset only.
         */
        public List<Pair2<Integer, Integer>> getPlotMetasByTrial(String trialId) {
            return plotMetasByDataset.get(datasetIdByTrial.get(trialId));
        }

        /**
         * Takes the larger of both orders in every pair across all datasets, starting from 0.
         * Pairs (3, 5) and (4, 1) give 5, and no pairs give 0.
         */
        public int maxOrder() {
            Collection<Pair2<Integer, Integer>> metas = plotMetasByDataset.values();
            int max = 0;

            for (Pair2<Integer, Integer> pair : metas) {
                int order = Math.max(pair.first, pair.second);
                max = Math.max(max, order);
            }

            return max;
        }

        /**
         * Adds the internal orders of required but unplotted metas to maxOrder. For example,
         * maxOrder 5 and hidden orders 2 and 7 give 7.
         */
        public int maxAnyOrder() {
            int max = maxOrder();

            for (Integer order : hiddenOrderByDataset.values()) {
                max = Math.max(max, order);
            }

            return max;
        }

        public List<Pair2<Integer, Integer>> getPlotMetasByDataset(String datasetId) {
            return plotMetasByDataset.get(datasetId);
        }

        public List<Integer> getHiddenOrdersByDataset(String datasetId) {
            return hiddenOrderByDataset.get(datasetId);
        }

        public Set<String> getDimensionIdsByDataset(String datasetId) {
            return dimensionIdsByDataset.get(datasetId);
        }
    }
}
