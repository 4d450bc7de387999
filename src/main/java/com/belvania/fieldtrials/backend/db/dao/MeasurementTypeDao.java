/*
 * Data access for MeasurementType rows, with a cleanup that keeps only the measurement types still
 * used by the kept trials.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;

import java.sql.SQLException;
import java.util.List;

public class MeasurementTypeDao extends BaseDao<MeasurementType, String> implements DeletableByTrialEntity {

	public MeasurementTypeDao(ConnectionSource connectionSource, Class<MeasurementType> clazz) throws SQLException {
		super(connectionSource, clazz);
	}

	/**
	 * Builds one DELETE with two nested subqueries: the ids of the kept trials' datasets, then the
	 * measurementType_id of every BrameTor row in those datasets. Any measurement type outside
	 * that set is deleted, so a type shared with a kept trial survives.
	 */
	@Override
	public void deletePreservingTrials(List<String> trialIds) throws SQLException {
		QueryBuilder<Dataset, String> datasetIdQueryBuilder = getDao(Dataset.class).queryBuilder();
		datasetIdQueryBuilder.selectColumns("_id").where().in("trial_id", trialIds);
		QueryBuilder<BrameTor, String> mtIdQueryBuilder = getDao(BrameTor.class).queryBuilder();
		mtIdQueryBuilder.selectColumns("measurementType_id").where().in("dataset_id",
				datasetIdQueryBuilder);
		DeleteBuilder<MeasurementType, String> deleteBuilder = deleteBuilder();
		deleteBuilder.where().notIn("_id", mtIdQueryBuilder);
		deleteBuilder.delete();
	}

}
