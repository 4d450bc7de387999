/*
 * Prunes scheduled visits outside the kept trials and supplies queryIdsByTrials, an unexecuted
 * subquery of ids of visits in the given trials, for other daos to nest in their own statements.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;

import java.sql.SQLException;
import java.util.List;

public class ScheduledVisitDao extends BaseDao<ScheduledVisit, String> implements Pruner {
    public ScheduledVisitDao(ConnectionSource connectionSource, Class<ScheduledVisit> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        DeleteBuilder<ScheduledVisit, String> builder = deleteBuilder();
        // Any row whose trial_id is not in trialIds is deleted.
        builder.where().notIn("trial_id", trialIds);
        builder.delete();
    }

    QueryBuilder queryIdsByTrials(List trials) throws SQLException {
        QueryBuilder<ScheduledVisit, String> builder = queryBuilder();
        builder.selectColumns("_id").where().in("trial_id", trials);
        return builder;
    }
}
