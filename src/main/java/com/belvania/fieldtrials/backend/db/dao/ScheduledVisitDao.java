/*
 * Data access for scheduled visits: it removes the visits of trials that are not kept and supplies
 * a visit-id subquery by trial.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;

import java.sql.SQLException;
import java.util.List;

public class ScheduledVisitDao extends BaseDao<ScheduledVisit, String> implements DeletableByTrialEntity {

    public ScheduledVisitDao(ConnectionSource connectionSource, Class<ScheduledVisit> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    @Override
    public void deletePreservingTrials(List<String> trialIds) throws SQLException {
        DeleteBuilder<ScheduledVisit, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn("trial_id", trialIds);
        deleteBuilder.delete();
    }

    /**
     * Package-private; the builder is not run here. It selects only _id so it can serve as an IN
     * or NOT IN subquery, as the observation cleanup uses it through Dao.scheduledVisit.
     */
    QueryBuilder<ScheduledVisit, String> getIdByTrials(List<String> trialIds) throws SQLException {
        QueryBuilder<ScheduledVisit, String> qb = this.queryBuilder();
        qb.selectColumns("_id").where().in("trial_id", trialIds);
        return qb;
    }
}
