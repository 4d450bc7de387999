/*
 * Deletes attribute metadata that no kept trial still reaches. Nested subqueries select the ids of
 * datasets in the kept trials, then the dimension meta ids linked to those datasets. Every
 * AttributeMeta whose dimensionMeta_id is not among them is removed in a single DELETE statement.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

import java.sql.SQLException;
import java.util.List;

public class AttributeMetaDao extends BaseDao<AttributeMeta, String> implements DeletableByTrialEntity {

    public AttributeMetaDao(ConnectionSource connectionSource,  Class<AttributeMeta> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    @Override
    public void deletePreservingTrials(List<String> keptTrialIds) throws SQLException {
        BaseDao<Dataset, ?> datasetDao = getDao(Dataset.class);
        BaseDao<DatasetDimensionMeta, ?> datasetDimensionMetaDao = getDao(DatasetDimensionMeta.class);

        // This builder is embedded as a subquery in the next one and is never run on its own.
        QueryBuilder<Dataset, ?> dsIdQb = datasetDao.queryBuilder();
        dsIdQb.selectColumns("_id")
                .where()
                .in("trial_id", keptTrialIds);

        QueryBuilder<DatasetDimensionMeta, ?> ddmIdQb = datasetDimensionMetaDao.queryBuilder();
        ddmIdQb.selectColumns("dimensionMeta_id")
                .where()
                .in("dataset_id", dsIdQb);

        DeleteBuilder<AttributeMeta, String> db = this.deleteBuilder();
        // Removes rows whose dimension meta is not linked to any dataset of a kept trial.
        db.where().notIn("dimensionMeta_id", ddmIdQb);
        db.delete();
    }
}
