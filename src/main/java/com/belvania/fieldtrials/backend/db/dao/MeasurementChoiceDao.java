/*
 * Deletes measurement choices whose measurement type is used by no BrameTor of the given trials.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.BrameTor;

import java.sql.SQLException;
import java.util.List;

public class MeasurementChoiceDao extends BaseDao<MeasurementChoice, String> implements DeletableByTrialEntity{

	public MeasurementChoiceDao(ConnectionSource ds, Class<MeasurementChoice> daoClass)
			throws SQLException {
		super(ds, daoClass);
	}


	@Override
	public void deletePreservingTrials(List<String> ids) throws SQLException {
		QueryBuilder<Dataset, ?> qb1 = getDao(Dataset.class).queryBuilder();
		qb1.selectColumns("_id").where().in("trial_id", ids);

		QueryBuilder<BrameTor, ?> qb2 = getDao(BrameTor.class)
				.queryBuilder();
		// Nested subqueries: trial ids give dataset ids, which give the measurementType_id values
		// of those datasets' BrameTors.
		qb2.selectColumns("measurementType_id").where().in("dataset_id", qb1);

		DeleteBuilder<MeasurementChoice, String> delete = deleteBuilder();
		// A choice survives only when its type is referenced there, so a type shared with a kept
		// trial keeps all its choices.
		delete.where().notIn("measurementType_id", qb2);

		delete.delete();

	}

}
