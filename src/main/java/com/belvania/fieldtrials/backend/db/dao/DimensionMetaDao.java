/*
 * Loads DimensionMeta records and fills in-memory DatasetDimensionMeta objects with their metas,
 * their dimensions and their counterparts in the trial's master dataset.
 * queryByDatasetDimensionMeta drives this: it resolves the metas of a dataset's dataset dimension
 * metas, calls queryDimensions to attach dimension lists and optional ids, then links master
 * counterparts. Queries on other tables go through the static Dao registry. deletePreservingTrials
 * removes metas that no kept trial refers to.
 */
package com.belvania.fieldtrials.backend.db.dao;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimensionMetaDao extends BaseDao<DimensionMeta, String> implements DeletableByTrialEntity {

	public DimensionMetaDao(ConnectionSource cs, Class<DimensionMeta> dataClass) throws SQLException {
		super(cs, dataClass);
	}

	@Override
	public void deletePreservingTrials(@NonNull List<String> trialIds) throws SQLException {
		// Builds one '?' per trial id, so three ids give '?,?,?'; the same list is used in both
		// CTEs.
		String inPlaceholders = String.join(",", Collections.nCopies(trialIds.size(), "?"));
		// A meta survives when a dataset dimension meta of a kept trial, or a brameTor in a kept
		// trial's dataset, refers to it. Without the IS NOT NULL filter, a NULL in the NOT IN list
		// would make every comparison unknown and no row would be deleted.
		String query = "WITH trialDimensionMetas AS (" +
		               "    SELECT dimensionMeta_id" +
		               "    FROM datasetDimensionMeta" +
		               "    WHERE trial_id IN (" + inPlaceholders + ") )," +
		               "    referencedDimensionMetas AS ( SELECT DISTINCT" +
		               "        brameTor.dimensionMeta_id" +
		               "        FROM brameTor" +
		               "        JOIN dataset ON dataset._id = brameTor.dataset_id" +
		               "        WHERE" +
		               "            dataset.trial_id IN (" + inPlaceholders + ")" +
		               "            AND brameTor.dimensionMeta_id IS NOT NULL )" +
		               "    DELETE FROM dimensionMeta WHERE" +
		               "        _id NOT IN (" +
		               "            SELECT dimensionMeta_id FROM trialDimensionMetas" +
		               "            UNION" +
		               "            SELECT dimensionMeta_id FROM referencedDimensionMetas" +
		               "        )";
		// The first half binds the first CTE and the second half binds the second, so [a, b]
		// becomes [a, b, a, b].
		String[] params = new String[trialIds.size()*2];
		for (int i = 0; i < trialIds.size(); i++) {
			params[i] = trialIds.get(i);
			params[trialIds.size() + i] = trialIds.get(i);
		}
		executeRaw(query, params);
	}

	/**
	 * For each dataset dimension meta, sets its optional ids from ddmlimitto rows flagged optional
	 * and its dimension list, then points each dimension at the meta object the ddm already holds,
	 * so they all share one DimensionMeta instance. One set of queries runs per ddm.
	 */
	public void queryDimensions(List<DatasetDimensionMeta> ddms) throws SQLException {
		for (DatasetDimensionMeta ddm : ddms) {
			List<DDMLimitTo> optionalLimits = Dao.ddmLimitTo.queryBuilder().where().eq("datasetDimensionMeta_id", ddm.id)
			                                       .and().eq("optional", true).query();
			Set<String> optionalIds = new HashSet<>();
			for (DDMLimitTo limitTo : optionalLimits) {
				optionalIds.add(limitTo.dimension.id);
			}
			ddm.setOptionalDimensions(optionalIds);
			QueryBuilder<DDMLimitTo, String> limitToQuery = Dao.ddmLimitTo.queryBuilder();
			// The ColumnArg compares ddmlimitto.dimension_id to the dimension table's _id column
			// rather than to a literal value.
			limitToQuery.where().eq("dimension_id", new ColumnArg("dimension", "_id"));
			QueryBuilder<DatasetDimensionMeta, String> ddmQuery = Dao.ddm.queryBuilder().
					join(limitToQuery);
			ddmQuery.where().eq("_id", ddm.id);
			QueryBuilder<DimensionMeta, String> dimensionMetaQuery = Dao.dm.queryBuilder().join(ddmQuery);
			// The chained joins keep the dimensions that a ddmlimitto row links to this ddm's id,
			// sorted by name.
			List<Dimension> dimensions = Dao.dimension.queryBuilder().join(dimensionMetaQuery)
			                                              .orderBy("name", true).query();
			ddm.setDimensions(dimensions);
			for (Dimension item : dimensions) {
				item.setDimensionMeta(ddm.dimensionMeta);
			}
		}
	}

	public void queryByDatasetDimensionMeta(Dataset dataset) throws SQLException {
		// The dataset's dataset dimension metas must already be loaded, because every step reads
		// this list and each entry's dimensionMeta id.
		final List<DatasetDimensionMeta> ddms = dataset.getDatasetDimensionMetas();
		List<String> ddmIds = Lists.transform(ddms, ddm -> ddm.dimensionMeta.id);

		QueryBuilder<DatasetDimensionMeta, String> ddmQuery = Dao.ddm.queryBuilder();
		ddmQuery.where().eq("dataset_id", dataset.id);
		// Loads each referenced meta once, joined to this dataset's ddms and ordered by their
		// order column.
		List<DimensionMeta> dimensionMetas = this.queryBuilder()
		                                         .distinct()
		                                         .join(ddmQuery)
		                                         .orderByRaw("datasetdimensionmeta.`order` ASC")
		                                         .where()
		                                         .in("_id", ddmIds)
		                                         .query();
		// Guava's uniqueIndex throws on duplicate keys; distinct rows with the same _id cannot
		// occur here.
		Map<String, DimensionMeta> metaMap = Maps.uniqueIndex(dimensionMetas, dimensionMeta -> dimensionMeta.id);

		for (DatasetDimensionMeta ddm : ddms) {
			// Replaces each ddm's meta with the loaded object, so later steps read full meta
			// fields.
			ddm.setDimensionMeta(metaMap.get(ddm.dimensionMeta.id));
		}

		queryDimensions(ddms);

		Dataset master = Dao.dataset.getMaster(dataset.getTrial().getId());
		// Without a master dataset, the ddms get no master link.
		if ( master == null ) {
			return;
		}
		master.fetchDatasetDimensionMetas();
		master.fetchTraitLimits();
		// The master's ddms and trait limits are fetched first, then its ddms are indexed by meta
		// id for matching.
		Map<String, DatasetDimensionMeta> masterMap = Maps.uniqueIndex(master.getDatasetDimensionMetas(), ddm -> ddm.dimensionMeta.getId());

		for (DatasetDimensionMeta ddm : ddms) {
			if ( masterMap.containsKey(ddm.dimensionMeta.getId()) ) {
				ddm.master = masterMap.get(ddm.dimensionMeta.getId());
				// The master ddm is given this ddm's meta object, so both share one instance.
				ddm.master.setDimensionMeta(ddm.getDimensionMeta());
			}
		}
	}

	/**
	 * Maps each plot-column dimension meta id of the trial's master dataset to its internalOrder,
	 * parsed as a base-10 int; for example, the row ('m1', '3') gives m1 -> 3. If the trial has no
	 * master dataset, the map is empty.
	 */
	public Map<String, Integer> fetchDMPlotOrder(String trialId) throws SQLException {
		Map<String, Integer> ret = new HashMap<>();
		String masterId = Dao.dataset.getMasterId(trialId);
		if (masterId == null) {
			return ret;
		}
		GenericRawResults<String[]> res = queryRaw(
				"SELECT" +
				"    ddm.dimensionMeta_id," +
				"    ddm.internalOrder" +
				" FROM" +
				"    datasetdimensionmeta ddm" +
				" WHERE" +
				"    ddm.useForPlot = 1" +
				"    AND ddm.dataset_id = ? " +
				"       ", masterId);
		for (String[] row : res) {
			ret.put(row[0], Integer.parseInt(row[1], 10));
		}
		return ret;
	}

}
