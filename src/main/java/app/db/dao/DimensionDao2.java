/*
 * Manages dimension rows that are tied to trials through two link paths. One path is the
 * ddmlimitto rows of a trial's dataset dimension metas; the other is the mmlimitto rows of
 * brametor entries on the trial's datasets. Pruning, both sync state moves and findPendingForSync
 * repeat that same union subquery. Sync runs in steps: markPendingSync moves unsynced dimensions
 * to preparing_for_sync, findPendingForSync reads them, and markSynced moves only those still
 * preparing to synced. findDimensionsForPlot works on the plot table, whose dim_N columns hold
 * dimension ids that match dimension _id.
 */
package app.db.dao;

import app.messages.android.IdGenerator;
import app.messages.android.Logger;
import app.messages.android.SqlArgs;
import app.messages.android.SqlPlaceholders;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;

import lombok.SneakyThrows;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DimensionDao2 extends BaseDao implements Pruner, SyncableDao {
    private static final String TAG = "s";

    public DimensionDao2(ConnectionSource connectionSource, Class<Dimension> clazz) throws SQLException {
        super(connectionSource, (Class) clazz);
    }

    @Override
    @SneakyThrows
    public void prune(List<String> trialIds) {

        // Deletes dimensions linked to none of the kept trials by either path. A dimension linked
        // to both a dropped and a kept trial stays.
        String sql = "DELETE FROM" +
                " dimension" +
                " WHERE _id NOT IN(" +
                " SELECT dimension_id" +
                " FROM ddmlimitto" +
                " WHERE datasetDimensionMeta_id IN(" +
                "     SELECT _id" +
                "     FROM datasetdimensionmeta" +
                "     WHERE trial_id IN ( " + SqlPlaceholders.forCount(trialIds.size()) + " )" +
                " ) UNION" +
                "     SELECT dimension_id" +
                "     FROM mmlimitto" +
                "     WHERE brameTor_id IN(" +
                "         SELECT mm._id" +
                "         FROM brametor mm" +
                "             JOIN dataset d ON mm.dataset_id = d._id" +
                "         WHERE d.trial_id IN ( " + SqlPlaceholders.forCount(trialIds.size()) + " )" +
                " ) )";

        // The trial ids are bound once for each IN clause
        List<String> args = new ArrayList<>(trialIds);
        // The first copy fills the ddmlimitto IN list and the second fills the brametor one,
        // matching placeholder order. Ids [a, b] bind as a, b, a, b.
        args.addAll(trialIds);

        executeRaw(sql, SqlArgs.toArray(args));
    }

    @Override
    @SneakyThrows
    public void markSynced(String trialId) {
        // Only rows that markPendingSync moved to preparing_for_sync advance; dimensions in any
        // other state are left alone.
        String sql = "UPDATE dimension " +
                "SET state = 'synced' " +
                "WHERE state = 'preparing_for_sync' " +
                "AND _id IN( " +
                "    SELECT dimension_id " +
                "    FROM ddmlimitto " +
                "    WHERE datasetDimensionMeta_id IN( " +
                "        SELECT _id " +
                "        FROM datasetdimensionmeta " +
                "        WHERE trial_id = ? " +
                "    ) UNION " +
                "    SELECT dimension_id " +
                "    FROM mmlimitto " +
                "    WHERE brameTor_id IN( " +
                "        SELECT mm._id " +
                "        FROM brametor mm " +
                "            JOIN dataset d ON mm.dataset_id = d._id " +
                "        WHERE d.trial_id = ? " +
                "    ) " +
                ")";

        // The trial id is passed twice, once for the ddmlimitto branch and once for the brametor
        // branch.
        executeRaw(sql, trialId, trialId);
    }

    @Override
    @SneakyThrows
    public void markPendingSync(String trialId) {
        // Moves every linked dimension not yet synced, drafts included, to preparing_for_sync.
        // Rows already preparing are rewritten with the same value.
        String sql = "UPDATE dimension " +
                "SET state = 'preparing_for_sync' " +
                "WHERE state <> 'synced' " +
                "AND _id IN( " +
                "    SELECT dimension_id " +
                "    FROM ddmlimitto " +
                "    WHERE datasetDimensionMeta_id IN( " +
                "        SELECT _id " +
                "        FROM datasetdimensionmeta " +
                "        WHERE trial_id = ? " +
                "    ) UNION " +
                "    SELECT dimension_id " +
                "    FROM mmlimitto " +
                "    WHERE brameTor_id IN( " +
                "        SELECT mm._id " +
                "        FROM brametor mm " +
                "            JOIN dataset d ON mm.dataset_id = d._id " +
                "        WHERE d.trial_id = ? " +
                "    ) " +
                ")";

        executeRaw(sql, trialId, trialId);
    }

    /**
     * Associate a dimension with a Trial.
     * <p>
     * Links it to the trial's DDMs of the dimension's meta which have useForPlot or required
     * enabled and which are already limited to other dimensions.
     *
     * @param dimension Which dimension to link to the Trial.
     * @param trialId   Trial identifier
     */
    @SneakyThrows
    public void linkDimensionToTrial(Dimension dimension, String trialId) {
        // Each matching DDM gets one row with optional set to 0. The NOT EXISTS test skips DDMs
        // that already list this dimension, so a repeated call inserts nothing new.
        String sql =
                "INSERT INTO ddmlimitto " +
                        "(dimension_id, datasetDimensionMeta_id, optional) " +
                        "SELECT ?, ddm._id, 0 " +
                        "FROM " +
                        "    datasetDimensionMeta ddm " +
                        "        JOIN " +
                        "    dataset d ON d._id = ddm.dataset_id " +
                        "WHERE " +
                        "    d.trial_id = ? " +
                        "    AND ddm.dimensionMeta_id = ? " +
                        "    AND (ddm.required = 1 OR ddm.useForPlot = 1) " +
                        "    AND EXISTS (SELECT 1 FROM ddmlimitto WHERE datasetDimensionMeta_id = ddm._id) " +
                        "    AND NOT EXISTS (SELECT 1 FROM ddmlimitto " +
                        "                     WHERE datasetDimensionMeta_id = ddm._id AND dimension_id = ?)";
        // Arguments follow placeholder order: the dimension id as the selected value, the trial,
        // the dimension meta id, then the dimension id again for the NOT EXISTS test.
        executeRaw(sql, dimension.getId(), trialId, dimension.getDimensionMeta().getId(), dimension.getId());
    }

    /**
     * Builds a draft dimension with a fresh id and the current time, but nothing here writes it to
     * the database. The meta is a new DimensionMeta built from the id alone.
     */
    public Dimension createDimension(final String dimensionName, final String dimensionMetaId) {
        Dimension dimension = new Dimension();

        dimension.id = IdGenerator.newId();
        dimension.name = dimensionName;
        dimension.anonymizedCode = "";
        dimension.dimensionMeta = new DimensionMeta(dimensionMetaId);
        dimension.state = "draft";
        dimension.createdTimestamp = new Date();

        return dimension;
    }

    @SneakyThrows
    public List<Dimension> findPendingForSync(String trialId) {
        String inSql = "SELECT" +
                "     _id" +
                " FROM" +
                "     dimension" +
                " WHERE state = 'preparing_for_sync' AND _id IN(" +
                "     SELECT dimension_id" +
                "     FROM ddmlimitto" +
                "     WHERE datasetDimensionMeta_id IN(" +
                "         SELECT _id" +
                "         FROM datasetdimensionmeta" +
                "         WHERE trial_id = ?" +
                "     ) UNION" +
                "     SELECT dimension_id" +
                "     FROM mmlimitto" +
                "     WHERE brameTor_id IN(" +
                "         SELECT mm._id" +
                "         FROM brametor mm" +
                "             JOIN dataset d ON mm.dataset_id = d._id" +
                "         WHERE d.trial_id = ?" +
                "     )" +
                " )";

        // The raw query only collects ids. The builder query below loads full Dimension objects
        // for them and checks the state again.
        GenericRawResults<String[]> rawResult = queryRaw(inSql, trialId, trialId);

        List<String> ids = new ArrayList<>();
        // Each row holds one column, so flattening all values yields the plain id list.
        for (String[] values : rawResult.getResults()) {
            ids.addAll(Arrays.asList(values));
        }

        return queryBuilder()
                .where()
                .eq("state", "preparing_for_sync")
                .and()
                .in("_id", ids).query();
    }

    /**
     * Lists dimensions of the target meta that the reference plot could switch to. Candidates are
     * values that other plots of the trial already use in the target column, excluding each plot's
     * own reference dimension, plus the trial's customer dimensions. Any value used by a sibling
     * plot is then removed; a sibling has the same reference dimension and the same values in
     * every other plotted column. Example: target order 2, and the reference plot has dim_1 = a.
     * If a sibling has dim_1 = a and dim_2 = x, then x is dropped.
     */
    @SneakyThrows
    public List<Dimension> findDimensionsForPlot(
            Plot referencePlot,
            Dataset dataset,
            DatasetDimensionMeta targetMeta) {
        String trial = referencePlot.trial.getId();

        Set<String> possibleDimensionIds = new HashSet<>();
        // The column name is built from the target meta's order, so that order must name an
        // existing dim_N column of plot.
        String repsQuery = "SELECT DISTINCT" +
                "    p.dim_" + targetMeta.getOrder() +
                " FROM" +
                "    plot p" +
                " WHERE" +
                "    p.referenceDimId != p.dim_" + targetMeta.getOrder() +
                "    AND p.trial_id = ?" +
                "    AND NOT p.deleted";
        try (GenericRawResults<String[]> results = queryRaw(repsQuery, trial)) {
            for (String[] rows : results) {
                possibleDimensionIds.add(rows[0]);
            }
        } catch (IOException e) {
            // A failure to close the cursor is only logged, and the ids already read are kept.
            Logger.error(TAG, "Error closing cursor", e);
        }

        // Adding the trial's customer dimensions
        possibleDimensionIds.addAll(getCustomerDimensionIds(trial));

        // Placeholders are appended in loop order below. queryArgs gets its values in that same
        // order, after the trial and the reference dimension.
        StringBuilder subProfileQuery = new StringBuilder(
                "SELECT" +
                        " dim_" + targetMeta.getOrder() +
                        " FROM" +
                        "     plot" +
                        " WHERE" +
                        "     trial_id = ?" +
                        "     AND referenceDimId = ?" +
                        "     AND NOT deleted");

        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(trial);
        queryArgs.add(referencePlot.referenceDimId);

        for (DatasetDimensionMeta meta : dataset.getPlotDatasetDimensionMetas()) {
            // The target meta is left out, so matches are plots that differ from the reference
            // only in the target column.
            if (!meta.id.equals(targetMeta.id)) {
                subProfileQuery.append(" AND dim_").append(meta.getOrder()).append(" = ?");
                queryArgs.add((String) referencePlot.getDimension(meta));
            }
        }

        try (GenericRawResults<String[]> otherDimensions = queryRaw(
                subProfileQuery.toString(),
                queryArgs.toArray(new String[]{}))) {
            for (String[] dimensions : otherDimensions) {
                possibleDimensionIds.remove(dimensions[0]);
            }
        } catch (IOException e) {
            Logger.error(TAG, "Error closing cursor", e);
        }

        // Skips the final query when no candidate survives the removals.
        if (possibleDimensionIds.isEmpty()) {
            return new ArrayList<>();
        } else {
            String sql = "SELECT d.*" +
                    " FROM" +
                    "     dimension d" +
                    " WHERE" +
                    "     d.dimensionMeta_id = ?" +
                    "     AND d._id IN (" + SqlPlaceholders.forCount(possibleDimensionIds.size()) + ")" +
                    " ORDER BY" +
                    "     d.name, d._id";

            // Arguments start over here: the meta id first, then the candidate ids in set
            // iteration order. The ORDER BY by name and _id fixes the result order.
            queryArgs = new ArrayList<>();
            queryArgs.add(targetMeta.dimensionMeta.getId());
            queryArgs.addAll(possibleDimensionIds);

            GenericRawResults<Dimension> availableDimensions = queryRaw(sql, getRawRowMapper(), queryArgs.toArray(new String[]{}));
            return availableDimensions.getResults();
        }
    }

    /**
     * Reads the dimension ids listed for the trial in trialcustomerdimension. If closing the
     * cursor fails, the ids already read are still returned.
     */
    @SneakyThrows
    public List<String> getCustomerDimensionIds(String trialId) {
        String sql = "SELECT DISTINCT" +
                "     tcd.dimension_id" +
                " FROM" +
                "     trialcustomerdimension tcd" +
                " WHERE" +
                "     tcd.trial_id = ?";

        List<String> dimensionIds = new ArrayList<>();
        try (GenericRawResults<String[]> results = queryRaw(sql, trialId)) {
            for (String[] rows : results) {
                dimensionIds.add(rows[0]);
            }
        } catch (IOException e) {
            Logger.error(TAG, "Error closing cursor", e);
        }
        return dimensionIds;
    }
}
