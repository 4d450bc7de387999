/*
 * Applies the same three-step sync cycle to visit log rows that VisitDao applies to visits.
 * markRecordsToSync moves each unsynced log whose scheduled visit belongs to the trial to
 * preparing_for_sync, fetchForTrial reads that batch, and markRecordsSynced sets it to synced. The
 * steps share only the state column, so they must run in that order for each trial.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.VisitLog;

import java.sql.SQLException;
import java.util.List;

public class VisitLogDao extends BaseDao<VisitLog, String> implements SyncStateSettableEntity {

    public VisitLogDao(ConnectionSource connectionSource, Class<VisitLog> tClass) throws SQLException {
        super(connectionSource, tClass);
    }

    @Override
    public void markRecordsToSync(String trialId) throws SQLException {
        QueryBuilder siteQueryBuilder = getDao(ScheduledVisit.class).queryBuilder();
        siteQueryBuilder.selectColumns("_id").where().eq("trial_id", trialId);
        UpdateBuilder<VisitLog, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        // Rows left in preparing_for_sync by an earlier unfinished run are matched again, since
        // only synced is excluded.
        updateBuilder.where().ne("state", "synced").and().in("scheduledVisit_id", siteQueryBuilder);
        updateBuilder.update();
    }

    @Override
    public void markRecordsSynced(String trialId) throws SQLException {
        QueryBuilder siteQueryBuilder = getDao(ScheduledVisit.class).queryBuilder();
        siteQueryBuilder.selectColumns("_id").where().eq("trial_id", trialId);
        UpdateBuilder<VisitLog, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "synced");
        // Requiring preparing_for_sync keeps rows whose state changed after marking out of the
        // synced set.
        updateBuilder.where().eq("state", "preparing_for_sync").and().in("scheduledVisit_id", siteQueryBuilder);
        updateBuilder.update();
    }

    public List<VisitLog> fetchForTrial(String trialId) throws SQLException {
        QueryBuilder siteQueryBuilder = getDao(ScheduledVisit.class).queryBuilder();
        siteQueryBuilder.selectColumns("_id").where().eq("trial_id", trialId);
        Where<VisitLog, String> whereExpression = queryBuilder().where();
        // An empty list means nothing is marked, because markRecordsToSync has not run or the
        // trial has no pending logs.
        whereExpression.eq("state", "preparing_for_sync").and().in("scheduledVisit_id", siteQueryBuilder);
        return whereExpression.query();
    }

}
