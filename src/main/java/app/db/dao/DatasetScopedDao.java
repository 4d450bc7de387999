/*
 * Generic DAO for tables whose rows carry a dataset_id. Pruning deletes rows whose dataset belongs
 * to none of the kept trials.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.List;

public class DatasetScopedDao extends BaseDao implements Pruner {
    public DatasetScopedDao(ConnectionSource connectionSource, Class<Object> clazz)
            throws SQLException {
        super(connectionSource, clazz);
    }

    @Override
    @SneakyThrows
    public void prune(List<String> trialIds) {
        DatasetDao datasetDao = (DatasetDao) daoFor(Dataset.class);
        DeleteBuilder deleteBuilder = deleteBuilder();
        // Matches rows by their dataset's trial through a subquery, so it does not depend on
        // datasets being pruned first.
        deleteBuilder.where().notIn("dataset_id",
                datasetDao.queryIdsByTrials(trialIds));
        deleteBuilder.delete();
    }
}
