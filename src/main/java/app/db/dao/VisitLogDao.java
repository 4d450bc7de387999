/*
 * Moves visit log rows of one trial through the sync states, reaching the trial through each log's
 * scheduled visit. Each method nests a SELECT of the trial's ScheduledVisit ids; markPendingSync
 * flags unsynced logs, markSynced then marks only the flagged ones as synced, and
 * findPendingByTrial returns the flagged logs.
 */
package app.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.VisitLog;

import java.sql.SQLException;
import java.util.List;

public class VisitLogDao extends BaseDao<VisitLog, String> implements SyncableDao {
    public VisitLogDao(ConnectionSource connectionSource, Class<VisitLog> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void markSynced(final String trialId) throws SQLException {
        QueryBuilder<ScheduledVisit, String> scheduledVisitQueryBuilder = daoFor(ScheduledVisit.class).queryBuilder();
        scheduledVisitQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        UpdateBuilder<VisitLog, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "synced");
        // Only rows flagged by markPendingSync become synced; logs in other states are untouched.
        updateBuilder.where().eq("state", "preparing_for_sync")
                .and().in("scheduledVisit_id", scheduledVisitQueryBuilder);
        updateBuilder.update();
    }

    @Override
    public void markPendingSync(final String trialId) throws SQLException {
        QueryBuilder<ScheduledVisit, String> scheduledVisitQueryBuilder = daoFor(ScheduledVisit.class).queryBuilder();
        scheduledVisitQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        UpdateBuilder<VisitLog, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        // Already-flagged rows also match, so the call can be repeated without change.
        updateBuilder.where().ne("state", "synced")
                .and().in("scheduledVisit_id", scheduledVisitQueryBuilder);
        updateBuilder.update();
    }

    public List findPendingByTrial(final String trialId) throws SQLException {
        QueryBuilder<ScheduledVisit, String> scheduledVisitQueryBuilder = daoFor(ScheduledVisit.class).queryBuilder();
        scheduledVisitQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        QueryBuilder<VisitLog, String> queryBuilder = queryBuilder();
        // Reads only; the state stays preparing_for_sync until markSynced runs.
        return queryBuilder.where().eq("state", "preparing_for_sync")
                .and().in("scheduledVisit_id", scheduledVisitQueryBuilder).query();
    }
}
