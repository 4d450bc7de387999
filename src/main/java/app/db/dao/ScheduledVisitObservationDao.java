/*
 * Prunes observations whose scheduled visit belongs to none of the kept trials, using the id
 * subquery from the scheduled visit dao held in DaoRegistry.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import app.messages.android.DaoRegistry;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation;

import java.sql.SQLException;
import java.util.List;

public class ScheduledVisitObservationDao extends BaseDao<ScheduledVisitObservation, String> implements Pruner {
    public ScheduledVisitObservationDao(ConnectionSource connectionSource, Class<ScheduledVisitObservation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        DeleteBuilder<ScheduledVisitObservation, String> builder = deleteBuilder();
        // The subquery filters scheduled visits by trial, so the result is the same whether
        // ScheduledVisitDao.prune ran before or after.
        builder.where().notIn("scheduledVisit_id", DaoRegistry.scheduledVisitDao.queryIdsByTrials(trialIds));
        builder.delete();
    }
}
