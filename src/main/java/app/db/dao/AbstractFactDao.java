/*
 * Moves fact rows of one trial through the sync states. Every statement limits itself to facts
 * whose dataset_id is among the trial's datasets, found by a nested SELECT of Dataset _id values.
 * markPendingSync flags each fact not yet synced as preparing_for_sync, and markSynced then turns
 * only those flagged rows into synced, so markSynced changes nothing unless markPendingSync ran
 * first. findPendingByTrial reads the flagged rows back through pendingDatasetsQuery.
 */
package app.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AbstractFact;
import com.belvania.fieldtrials.backend.db.models.Dataset;

import java.sql.SQLException;
import java.util.List;

public class AbstractFactDao extends BaseDao<AbstractFact, String> implements SyncableDao {
    public AbstractFactDao(ConnectionSource connectionSource, Class<AbstractFact> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void markSynced(final String trialId) throws SQLException {
        // Built only as a subquery; it runs inside the update below, not on its own.
        QueryBuilder<Dataset, String> datasetQueryBuilder = daoFor(Dataset.class).queryBuilder();
        datasetQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        UpdateBuilder<AbstractFact, String> updateBuilder = updateBuilder();
        // Setting updatedAttributes to null drops the recorded change list once the row counts as
        // synced.
        updateBuilder.updateColumnValue("state", "synced")
                .updateColumnValue("updatedAttributes", null);
        updateBuilder.where().eq("state", "preparing_for_sync")
                .and().in("dataset_id", datasetQueryBuilder);
        updateBuilder.update();
    }

    @Override
    public void markPendingSync(final String trialId) throws SQLException {
        QueryBuilder<Dataset, String> datasetQueryBuilder = daoFor(Dataset.class).queryBuilder();
        datasetQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        UpdateBuilder<AbstractFact, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        // Rows already preparing_for_sync also match ne synced, so calling this twice leaves them
        // as they are.
        updateBuilder.where().ne("state", "synced")
                .and().in("dataset_id", datasetQueryBuilder);
        updateBuilder.update();
    }

    public List findPendingByTrial(final String trialId) throws SQLException {
        return pendingDatasetsQuery(trialId)
                .and().eq("state", "preparing_for_sync")
                .query();
    }

    /**
     * Returns an open Where, so callers must chain .and() before their own condition and finish
     * with query().
     */
    protected Where pendingDatasetsQuery(String trialId) throws SQLException {
        QueryBuilder<Dataset, String> datasetQueryBuilder = daoFor(Dataset.class).queryBuilder();
        datasetQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        QueryBuilder<AbstractFact, String> queryBuilder = queryBuilder();
        return queryBuilder.where()
                .in("dataset_id", datasetQueryBuilder);
    }
}
