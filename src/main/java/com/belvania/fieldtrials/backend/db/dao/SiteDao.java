/*
 * Data access for sites, with a cleanup that keeps only the sites reachable from the kept trials.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Site;

import java.sql.SQLException;
import java.util.List;

public class SiteDao extends BaseDao<Site, String> implements DeletableByTrialEntity {

	public SiteDao(ConnectionSource connectionSource, Class<Site> clazz) throws SQLException {
		super(connectionSource, clazz);
	}

	/**
	 * One DELETE with nested subqueries: first the dimension meta ids that the kept trials'
	 * dataset dimension metas point to, then the dimensions under those metas. Every site whose
	 * dimension is not among them is deleted, so a site shared with a kept trial survives.
	 */
	@Override
	public void deletePreservingTrials(List<String> trialIds) throws SQLException {
		QueryBuilder<DatasetDimensionMeta, String> dbDimensionMetaIdQueryBuilder = getDao(DatasetDimensionMeta.class).queryBuilder();
		dbDimensionMetaIdQueryBuilder.selectColumns("dimensionMeta_id").where().in("trial_id", trialIds);
		QueryBuilder<Dimension, String> dimensionIdQueryBuilder = getDao(Dimension.class).queryBuilder();
		dimensionIdQueryBuilder.selectColumns("_id").where().in("dimensionMeta_id", dbDimensionMetaIdQueryBuilder);
		DeleteBuilder<Site, String> deleteBuilder = deleteBuilder();
		deleteBuilder.where().notIn("dimension_id", dimensionIdQueryBuilder);
		deleteBuilder.delete();
	}

}
