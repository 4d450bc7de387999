/*
 * Stores Dimension rows through ORMLite and ties them to a trial through two link tables:
 * ddmlimitto links a dimension to dataset dimension metas, and mmlimitto links it to brameTor
 * rows. A dimension counts as part of a trial when either table links it to something in that
 * trial, so the delete, sync-marking and fetch queries all repeat the same two-branch UNION
 * subquery. Sync runs as a state sequence on the state column: markRecordsToSync moves unsynced
 * rows to 'preparing_for_sync', fetchForTrial reads only those rows, and markRecordsSynced
 * finalizes only those rows. New dimensions start as in-memory drafts from createDraft and are
 * linked to a trial by the addTo methods. The remaining methods assemble dimension lists for sites
 * and for new plot values.
 */
package com.belvania.fieldtrials.backend.db.dao;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.utils.CollectionUtils;
import com.belvania.fieldtrials.utils.DatabaseUtils;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keyed by String ids; createDraft fills them with StringUtils.uuid().
 */
public class DimensionDao extends BaseDao<Dimension, String> implements DeletableByTrialEntity, SyncStateSettableEntity {
	private static final String TAG = "DimensionDao";

	public DimensionDao(ConnectionSource cs, Class<Dimension> dataClass) throws SQLException {
		super(cs, dataClass);
	}

	@Override
	public void deletePreservingTrials(@NonNull List<String> trialIds) throws SQLException {
		// Deletes every dimension that no kept trial links to, through either a dataset dimension
		// meta's ddmlimitto row or an mmlimitto row of a brameTor in one of the trial's datasets,
		// so dimensions tied only to other trials are removed.
		String query = "DELETE FROM dimension WHERE _id NOT IN(" +
		               "    SELECT dimension_id" +
		               "    FROM ddmlimitto" +
		               "    WHERE datasetDimensionMeta_id IN(" +
		               "        SELECT _id" +
		               "        FROM datasetdimensionmeta" +
		               "        WHERE trial_id IN ( " + DatabaseUtils.placeholders(trialIds.size()) + " )" +
		               "    )" +
		               " UNION" +
		               "    SELECT dimension_id" +
		               "    FROM mmlimitto" +
		               "    WHERE brameTor_id IN(" +
		               "        SELECT mm._id" +
		               "        FROM brametor mm" +
		               "            JOIN dataset d ON mm.dataset_id = d._id" +
		               "        WHERE d.trial_id IN ( " + DatabaseUtils.placeholders(trialIds.size()) + " )" +
		               "    ) )";
		// Arguments bind by position and the placeholder list appears once in each UNION branch,
		// so the ids are listed twice; for example, ids [a, b] bind as [a, b, a, b].
		List<String> args = new ArrayList<>(trialIds);
		args.addAll(trialIds);
		executeRaw(query, CollectionUtils.toStringArray(args));
	}

	@Override
	public void markRecordsToSync(String trialId) throws SQLException {
		// Rows already 'synced' stay as they are, and any other state, including 'draft', becomes
		// 'preparing_for_sync'; trialId is bound twice, once for each UNION branch.
		executeRaw("UPDATE dimension SET state = 'preparing_for_sync' WHERE state <> 'synced' AND " +
		           "_id IN(" +
		           "    SELECT dimension_id" +
		           "    FROM ddmlimitto" +
		           "    WHERE datasetDimensionMeta_id IN(" +
		           "        SELECT _id" +
		           "        FROM datasetdimensionmeta" +
		           "        WHERE trial_id = ?" +
		           "    )" +
		           " UNION" +
		           "    SELECT dimension_id" +
		           "    FROM mmlimitto" +
		           "    WHERE brameTor_id IN(" +
		           "        SELECT mm._id" +
		           "        FROM brametor mm" +
		           "            JOIN dataset d ON mm.dataset_id = d._id" +
		           "        WHERE d.trial_id = ?" +
		           "    ) )", trialId, trialId);
	}

	@Override
	public void markRecordsSynced(String trialId) throws SQLException {
		// Only rows in 'preparing_for_sync' move to 'synced', so a row still in 'draft' or any
		// other state is left untouched.
		executeRaw("UPDATE dimension SET state = 'synced' WHERE state = 'preparing_for_sync' AND " +
		           "_id IN(" +
		           "    SELECT dimension_id" +
		           "    FROM ddmlimitto" +
		           "    WHERE datasetDimensionMeta_id IN(" +
		           "        SELECT _id" +
		           "        FROM datasetdimensionmeta" +
		           "        WHERE trial_id = ?" +
		           "    )" +
		           " UNION" +
		           "    SELECT dimension_id" +
		           "    FROM mmlimitto" +
		           "    WHERE brameTor_id IN(" +
		           "        SELECT mm._id" +
		           "        FROM brametor mm" +
		           "            JOIN dataset d ON mm.dataset_id = d._id" +
		           "        WHERE d.trial_id = ?" +
		           "    ) )", trialId, trialId);
	}

	@NonNull
	public List<Dimension> fetchForTrial(@NonNull String trialId) throws SQLException {
		// First collects the ids of the trial's pending dimensions with a raw query, because trial
		// membership is expressed as the SQL UNION; trialId is bound once for each branch.
		GenericRawResults<String[]> res = queryRaw("SELECT" +
		                                           "    _id" +
		                                           " FROM" +
		                                           "    dimension" +
		                                           " WHERE state = 'preparing_for_sync' AND" +
		                                           " _id IN(" +
		                                           "    SELECT dimension_id" +
		                                           "    FROM ddmlimitto" +
		                                           "    WHERE datasetDimensionMeta_id IN(" +
		                                           "        SELECT _id" +
		                                           "        FROM datasetdimensionmeta" +
		                                           "        WHERE trial_id = ?" +
		                                           "    )" +
		                                           " UNION" +
		                                           "    SELECT dimension_id" +
		                                           "    FROM mmlimitto" +
		                                           "    WHERE brameTor_id IN(" +
		                                           "        SELECT mm._id" +
		                                           "        FROM brametor mm" +
		                                           "            JOIN dataset d ON mm.dataset_id = d._id" +
		                                           "        WHERE d.trial_id = ?" +
		                                           "    ) )", trialId, trialId);
		// Each result row holds the single _id column, so flattening the rows gives a plain id
		// list.
		List<String> values = new ArrayList<>();
		for (String[] str : res.getResults()) {
			values.addAll(Arrays.asList(str));
		}
		// Loads full Dimension entities for the collected ids, repeating the state condition from
		// the raw query.
		return queryBuilder()
				.where()
				.eq("state", "preparing_for_sync")
				.and()
				.in("_id", values)
				.query();
	}

	/**
	 * Builds an unsaved dimension in 'draft' state with a fresh uuid and an empty anonymized code;
	 * nothing is written to the database here.
	 */
	@NonNull
	public Dimension createDraft(@NonNull String name, @NonNull String dmId) {
		Dimension dim = new Dimension();
		dim.id = StringUtils.uuid();
		dim.name = name;
		dim.anonymizedCode = "";
		// Only the meta id is set, which is what the addTo methods read through
		// getDimensionMeta().getId().
		dim.dimensionMeta = new DimensionMeta(dmId);
		dim.state = "draft";
		dim.createdTimestamp = new Date();
		return dim;
	}

	/**
	 * Adds the dimension to the trial's required or plot dataset dimension metas of its dimension meta that
	 * already have ddmlimitto records, unless it is already limited to them.
	 */
	public void addToPlotDDMInTrial(@NonNull Dimension dim, String trialId) throws SQLException {
		// Inserts one row per matching dataset dimension meta, with optional = 0; dim.getId() is
		// bound twice, as the inserted value and in the NOT EXISTS test, so the argument order
		// must follow the placeholders.
		executeRaw("INSERT INTO ddmlimitto (dimension_id, datasetDimensionMeta_id, optional)" +
		           " SELECT ?, ddm._id, 0" +
		           " FROM" +
		           "     datasetDimensionMeta ddm" +
		           "         JOIN" +
		           "     dataset d ON d._id = ddm.dataset_id" +
		           " WHERE" +
		           "     d.trial_id = ?" +
		           "     AND ddm.dimensionMeta_id = ?" +
		           "     AND (ddm.required = 1 OR ddm.useForPlot = 1)" +
		           "     AND EXISTS (SELECT 1 FROM ddmlimitto WHERE datasetDimensionMeta_id = ddm._id)" +
		           "     AND NOT EXISTS (SELECT 1 FROM ddmlimitto" +
		           "                      WHERE datasetDimensionMeta_id = ddm._id AND dimension_id = ?)",
				dim.getId(), trialId, dim.getDimensionMeta().getId(), dim.getId());
	}

	/**
	 * Adds the dimension to the trial's non-required, non-plot dataset dimension metas of its dimension meta
	 * that allow creating dimensions and already have ddmlimitto records.
	 */
	public void addToFreeDDMInTrial(@NonNull Dimension dim, String trialId) throws SQLException {
		// Arguments bind in placeholder order: dimension id, trial id, then the dimension meta id.
		// Each matching meta gets one row with optional = 0.
		executeRaw("INSERT INTO ddmlimitto (dimension_id, datasetDimensionMeta_id, optional)" +
		           " SELECT ?, ddm._id, 0" +
		           " FROM" +
		           "     datasetDimensionMeta ddm" +
		           "         JOIN" +
		           "     dataset d ON d._id = ddm.dataset_id" +
		           " WHERE" +
		           "     d.trial_id = ?" +
		           "     AND ddm.dimensionMeta_id = ?" +
		           "     AND ddm.useForPlot = 0" +
		           "     AND ddm.required = 0" +
		           "     AND ddm.allowCreate = 1" +
		           "     AND EXISTS (SELECT 1 FROM ddmlimitto WHERE datasetDimensionMeta_id = ddm._id)",
				dim.getId(), trialId, dim.getDimensionMeta().getId());
	}

	/**
	 * Links the dimension to every brameTor in the trial's datasets that shares its dimension meta
	 * and has allowCreateDimension set. Unlike the ddmlimitto methods, this does not require
	 * existing link rows. The order value is Integer.MAX_VALUE, so no other link can have a larger
	 * order.
	 */
	public void addToEntityMMInTrial(@NonNull Dimension dim, String trialId) throws SQLException {
		executeRaw("INSERT INTO mmlimitto (dimension_id, brameTor_id, `order`)" +
		           " SELECT ?, mm._id, 2147483647" +
		           " FROM" +
		           "     brameTor mm" +
		           "         JOIN" +
		           "     dataset d ON d._id = mm.dataset_id" +
		           " WHERE" +
		           "     d.trial_id = ?" +
		           "     AND mm.dimensionMeta_id = ?" +
		           "     AND mm.allowCreateDimension = 1 ",
				dim.getId(), trialId, dim.getDimensionMeta().getId());
	}

	/**
	 * Returns dimensions whose meta slug is 'site' and that ddmlimitto links to any dataset
	 * dimension meta of the given dataset. The raw row mapper maps all dimension columns, and rows
	 * are sorted by name with _id as the tie-breaker.
	 */
	public List<Dimension> getSites(String datasetId) throws SQLException {
		return queryRaw("SELECT d.* FROM" +
		                "    dimension d" +
		                "       JOIN" +
		                "    dimensionmeta dm ON dm._id = d.dimensionMeta_id" +
		                "        JOIN" +
		                "    ddmlimitto dl ON dl.dimension_id = d._id" +
		                "        JOIN" +
		                "    datasetdimensionmeta ddm ON ddm._id = dl.datasetDimensionMeta_id" +
		                " WHERE" +
		                "    dm.slug = 'site'" +
		                "   AND ddm.dataset_id = ?" +
		                " ORDER BY d.name, d._id", getRawRowMapper(), datasetId).getResults();
	}

	/**
	 * Returns the distinct dimension ids that trialcustomerdimension lists for the trial, or an
	 * empty list when there are none.
	 */
	@NonNull
	public List<String> getRecommendedDimensionIds(String trialId) throws SQLException {
		List<String> ret = new ArrayList<>();
		// The results are closed by try-with-resources. SQL and runtime errors propagate, while
		// any other exception, which can only come from closing, is logged, so ids already read
		// are still returned.
		try (GenericRawResults<String[]> res = queryRaw(
				"SELECT DISTINCT" +
				"     tcd.dimension_id" +
				" FROM" +
				"     trialcustomerdimension tcd" +
				" WHERE" +
				"     tcd.trial_id = ?", trialId)) {
			for (String[] result : res) {
				ret.add(result[0]);
			}
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LogUtils.e(TAG, "Error closing cursor", e);
		}
		return ret;
	}

	/**
	 * Collects candidate dimensions for one dimension column of a plot. It starts from the ids
	 * used in that column on the trial's undeleted plots and adds the trial's recommended ids. It
	 * then removes ids already used in that column by plots that share the template's reference
	 * dimension and match every other plot column. For example, plot ids {A, B} plus recommended
	 * {C}, with B already on a matching plot, give A and C, loaded for the column's dimension
	 * meta.
	 */
	public List<Dimension> getForCustomerPlot(@NonNull Plot plotTemplate, @NonNull Dataset dataset,
	                                          @NonNull DatasetDimensionMeta ddm) throws SQLException {
		String trialId = plotTemplate.trial.getId();
		Set<String> dimensionIds = new HashSet<>();

		// dimensions used on this trial's plots other than as their reference dimension
		String query = "SELECT DISTINCT" +
		               "    p.dim_" + ddm.getOrder() +
		               " FROM" +
		               "    plot p" +
		               " WHERE" +
		               "    p.referenceDimId != p.dim_" + ddm.getOrder() +
		               "    AND p.trial_id = ?" +
		               "    AND NOT p.deleted";
		try (GenericRawResults<String[]> res = queryRaw(query, trialId)) {
			for (String[] result : res) {
				dimensionIds.add(result[0]);
			}
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LogUtils.e(TAG, "Error closing cursor", e);
		}

		// add all recommended dimensions
		dimensionIds.addAll(getRecommendedDimensionIds(trialId));

		// remove dimensions already present on plots with this reference dimension
		StringBuilder sb = new StringBuilder("SELECT" +
		                                     " dim_" + ddm.getOrder() +
		                                     " FROM" +
		                                     "    plot" +
		                                     " WHERE" +
		                                     "    trial_id = ?" +
		                                     "    AND referenceDimId = ?" +
		                                     "    AND NOT deleted");
		List<String> queryParams = new ArrayList<>();
		queryParams.add(trialId);
		queryParams.add(plotTemplate.referenceDimId);
		for (DatasetDimensionMeta ddm2 : dataset.getPlotDatasetDimensionMetas()) {
			// The column being filled is skipped, since its values are the ones being collected.
			if (!ddm2.id.equals(ddm.id)) {
				String value = (String) plotTemplate.getDimension(ddm2);
				// A null template value is written as "= NULL", which never matches, so then nothing is
				// removed.
				sb.append(" AND dim_").append(ddm2.getOrder()).append(value == null ? " = NULL" : " = ?");
				if (value != null) {
					queryParams.add(value);
				}
			}
		}
		try (GenericRawResults<String[]> res = queryRaw(sb.toString(), queryParams.toArray(new String[0]))) {
			for (String[] result : res) {
				dimensionIds.remove(result[0]);
			}
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LogUtils.e(TAG, "Error closing cursor", e);
		}

		// select dimensions from db
		if (dimensionIds.isEmpty()) {
			return new ArrayList<>();
		}
		String totalQuery = "SELECT d.* FROM" +
		                    "    dimension d" +
		                    " WHERE" +
		                    "    d.dimensionMeta_id = ?" +
		                    "    AND d._id IN (" + DatabaseUtils.placeholders(dimensionIds.size()) + ")" +
		                    " ORDER BY" +
			                " d.name, d._id";
		// The meta id binds the first placeholder and the candidates fill the IN list. A HashSet
		// has no fixed iteration order, so the ORDER BY alone sets the result order.
		List<String> args = new ArrayList<>();
		args.add(ddm.dimensionMeta.getId());
		args.addAll(dimensionIds);
		return queryRaw(totalQuery, getRawRowMapper(), args.toArray(new String[0])).getResults();
	}
}
