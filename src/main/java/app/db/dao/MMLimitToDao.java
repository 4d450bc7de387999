/*
 * Removes MMLimitTo rows that are not tied to a BrameTor in the datasets that
 * DatasetDao.queryIdsByTrials returns for the given trials. It uses one DELETE with a nested
 * select of BrameTor ids.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.MMLimitTo;
import com.belvania.fieldtrials.backend.db.models.BrameTor;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.List;

public class MMLimitToDao extends BaseDao implements Pruner {

    public MMLimitToDao(ConnectionSource connectionSource, Class<MMLimitTo> cls) throws SQLException {
        super(connectionSource, cls);
    }

    @Override
    @SneakyThrows
    public void prune(List list) {
        DatasetDao datasetDao = (DatasetDao) daoFor(Dataset.class);
        QueryBuilder queryBuilder = daoFor(BrameTor.class).queryBuilder();
        queryBuilder.selectColumns("_id").where().in("dataset_id", datasetDao.queryIdsByTrials(list));
        DeleteBuilder deleteBuilder = deleteBuilder();
        // The nested builder becomes an SQL subquery, so rows pointing at BrameTor entries of
        // other trials are deleted too.
        deleteBuilder.where().notIn("brameTor_id", queryBuilder);
        deleteBuilder.delete();
    }
}
