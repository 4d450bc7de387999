/*
 * Deletes measurement choices whose measurementType_id is not used by any BrameTor in the datasets
 * of the given trials. Two chained subqueries keep all the filtering inside one DELETE.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.BrameTor;

import java.sql.SQLException;
import java.util.List;

public class MeasurementChoiceDao extends BaseDao implements Pruner {

    public MeasurementChoiceDao(ConnectionSource connectionSource, Class<MeasurementChoice> cls) throws SQLException {
        super(connectionSource, cls);
    }

    @Override
    public void prune(List list) {
        // Dataset ids come from a direct trial_id IN (list) subquery, so the list must hold trial
        // ids as they are stored in that column.
        QueryBuilder queryBuilder = daoFor(Dataset.class).queryBuilder();
        queryBuilder.selectColumns("_id").where().in("trial_id", list);
        QueryBuilder queryBuilder2 = daoFor(BrameTor.class).queryBuilder();
        queryBuilder2.selectColumns("measurementType_id").where().in("dataset_id", queryBuilder);
        DeleteBuilder deleteBuilder = deleteBuilder();
        // A choice survives only if its measurement type is still referenced by a BrameTor in one
        // of those datasets.
        deleteBuilder.where().notIn("measurementType_id", queryBuilder2);
        deleteBuilder.delete();
    }
}
