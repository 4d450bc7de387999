/*
 * Moves visit rows of one trial through the sync states and builds visit ids. Visits reach their
 * trial through the scheduled visit, so each query nests a SELECT of the trial's ScheduledVisit
 * ids. markPendingSync flags unsynced visits as preparing_for_sync, markSynced turns only those
 * flagged rows into synced, and findPendingByTrial lists the flagged rows.
 */
package app.db.dao;

import android.text.TextUtils;

import app.messages.android.IdGenerator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Visit;

import util.ListUtils;

import java.sql.SQLException;
import java.util.List;

public class VisitDao extends BaseDao<Visit, String> implements SyncableDao {
    public VisitDao(ConnectionSource connectionSource, Class<Visit> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void markSynced(final String trialId) throws SQLException {
        QueryBuilder<ScheduledVisit, String> scheduledVisitQueryBuilder = daoFor(ScheduledVisit.class).queryBuilder();
        scheduledVisitQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        UpdateBuilder<Visit, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "synced");
        // Only rows flagged by markPendingSync change; unlike the fact dao, no attributes are
        // cleared.
        updateBuilder.where().eq("state", "preparing_for_sync")
                .and().in("scheduledVisit_id", scheduledVisitQueryBuilder);
        updateBuilder.update();
    }

    @Override
    public void markPendingSync(final String trialId) throws SQLException {
        QueryBuilder<ScheduledVisit, String> scheduledVisitQueryBuilder = daoFor(ScheduledVisit.class).queryBuilder();
        scheduledVisitQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        UpdateBuilder<Visit, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        // Rows already preparing_for_sync also match, so repeating the call has no further effect.
        updateBuilder.where().ne("state", "synced")
                .and().in("scheduledVisit_id", scheduledVisitQueryBuilder);
        updateBuilder.update();
    }

    public List findPendingByTrial(final String trialId) throws SQLException {
        QueryBuilder<ScheduledVisit, String> scheduledVisitQueryBuilder = daoFor(ScheduledVisit.class).queryBuilder();
        scheduledVisitQueryBuilder.selectColumns("_id")
                .where().eq("trial_id", trialId);

        QueryBuilder<Visit, String> queryBuilder = queryBuilder();
        return queryBuilder.where().eq("state", "preparing_for_sync")
                .and().in("scheduledVisit_id", scheduledVisitQueryBuilder).query();
    }

    public String buildId(int plotId, String refDimId) {
        // Example: plotId 12 and refDimId abc give fragments 12 and abc; a null or empty refDimId
        // leaves only 12.
        List<String> fragments = ListUtils.mutableListOf(new String[]{"" + plotId});
        if (!TextUtils.isEmpty(refDimId)) {
            fragments.add(refDimId);
        }
        // Every dash in the generated id's string form is removed.
        return IdGenerator.fromParts(fragments).toString().replace("-", "");
    }
}
