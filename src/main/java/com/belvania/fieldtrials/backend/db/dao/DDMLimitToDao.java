/*
 * Removes DDMLimitTo rows whose dataset dimension meta belongs to no dataset of a kept trial. It
 * does this with one DELETE built on a nested subquery.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores DDMLimitTo entities, which belong to Dataset Dimension Meta
 * entities.
 */
public class DDMLimitToDao extends BaseDao<DDMLimitTo, String> implements DeletableByTrialEntity {

    public DDMLimitToDao(ConnectionSource connectionSource, Class<DDMLimitTo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void deletePreservingTrials(List<String> keptTrialIds) throws SQLException {
        // The cast is needed because getIdByTrials exists only on DatasetDao. It requires the DAO
        // registered for Dataset to be a DatasetDao.
        final DatasetDao datasetDao = (DatasetDao) getDao(Dataset.class);
        final BaseDao<DatasetDimensionMeta, ?> datasetDimensionMetaDao = getDao(DatasetDimensionMeta.class);

        // Selects the ids of dimension metas whose dataset is among those returned for the kept
        // trials.
        QueryBuilder<DatasetDimensionMeta, ?> ddmQb = datasetDimensionMetaDao.queryBuilder();
        ddmQb.selectColumns("_id")
                .where()
                .in("dataset_id", datasetDao.getIdByTrials(keptTrialIds));

        DeleteBuilder<DDMLimitTo, String> db = DDMLimitToDao.this.deleteBuilder();
        // Only limits attached to those dimension metas survive. Limits of metas from dropped
        // trials are deleted.
        db.where().notIn("datasetDimensionMeta_id", ddmQb);
        db.delete();
    }
}
