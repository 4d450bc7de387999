/*
 * Prunes limit rows whose dataset dimension meta belongs to no dataset of the kept trials.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

import java.sql.SQLException;
import java.util.List;

public class DDMLimitToDao extends BaseDao<DDMLimitTo, String> implements Pruner {
    public DDMLimitToDao(ConnectionSource connectionSource, Class<DDMLimitTo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        // The cast needs the dao registered for Dataset to be a DatasetDao, otherwise
        // ClassCastException is thrown.
        DatasetDao datasetDao = (DatasetDao) daoFor(Dataset.class);
        BaseDao<DatasetDimensionMeta, String> ddmDao = daoFor(DatasetDimensionMeta.class);

        QueryBuilder<DatasetDimensionMeta, String> ddmQuery = ddmDao.queryBuilder();
        // Dataset ids come from DatasetDao.queryIdsByTrials, nested inside this query of
        // DatasetDimensionMeta ids.
        ddmQuery.selectColumns("_id").where().in("dataset_id", datasetDao.queryIdsByTrials(trialIds));

        DeleteBuilder<DDMLimitTo, String> deleteBuilder = deleteBuilder();
        // Rows with a NULL datasetDimensionMeta_id do not match NOT IN and are kept.
        deleteBuilder.where().notIn("datasetDimensionMeta_id", ddmQuery);
        deleteBuilder.delete();
    }
}
