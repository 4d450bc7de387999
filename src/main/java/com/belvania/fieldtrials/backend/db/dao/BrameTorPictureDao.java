/*
 * Deletes BrameTor pictures that do not belong to the given trials.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;

import java.sql.SQLException;
import java.util.List;

public class BrameTorPictureDao extends BaseDao<BrameTorPicture, String> implements DeletableByTrialEntity {

	public BrameTorPictureDao(ConnectionSource ds,
			Class<BrameTorPicture> daoClass) throws SQLException {
		super(ds, daoClass);
	}

	@Override
	public void deletePreservingTrials(List<String> ids) throws SQLException {
		// The ids are trial ids: they become dataset ids, then the ids of every BrameTor in those
		// datasets.
		DatasetDao ds = (DatasetDao)getDao(Dataset.class);

		QueryBuilder<BrameTor, ?> qb1 = getDao(BrameTor.class).queryBuilder();
		qb1.selectColumns("_id").where().in("dataset_id", ds.getIdByTrials(ids));

		DeleteBuilder<BrameTorPicture, String> delete = deleteBuilder();
		// notIn removes each picture whose BrameTor is outside that set, so only pictures of the
		// listed trials remain.
		delete.where().notIn("brameTor_id", qb1);

		delete.delete();

	}

}
