/*
 * Prunes attribute metas whose dimension meta is linked to no dataset of the kept trials, found
 * through a nested query from Dataset to DatasetDimensionMeta.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

import java.sql.SQLException;
import java.util.List;

public class AttributeMetaDao extends BaseDao<AttributeMeta, String> implements Pruner {
    public AttributeMetaDao(ConnectionSource connectionSource, Class<AttributeMeta> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        BaseDao<Dataset, ?> datasetDao = daoFor(Dataset.class);
        BaseDao<DatasetDimensionMeta, ?> ddmDao = daoFor(DatasetDimensionMeta.class);

        QueryBuilder<Dataset, ?> ddsQuery = datasetDao.queryBuilder();
        ddsQuery.selectColumns("_id").where().in("trial_id", trialIds);

        QueryBuilder<DatasetDimensionMeta, ?> ddmQuery = ddmDao.queryBuilder();
        // Selects the dimension meta ids still referenced by datasets of the kept trials.
        ddmQuery.selectColumns("dimensionMeta_id").where().in("dataset_id", ddsQuery);

        DeleteBuilder<AttributeMeta, String> deleteBuilder = deleteBuilder();
        // Under SQL NOT IN, a row whose dimensionMeta_id is NULL does not match and is kept.
        deleteBuilder.where().notIn("dimensionMeta_id", ddmQuery);
        deleteBuilder.delete();
    }
}
