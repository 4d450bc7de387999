/*
 * Data access for visit rows. It derives visit ids from a scheduled visit and a site, creates a
 * visit when no live row has that id, records date changes, and drives the sync cycle. Sync runs
 * as markRecordsToSync, then fetchForTrial to read the batch, then markRecordsSynced. Each step
 * picks rows through a subquery of the trial's scheduled visit ids. Writes are followed by
 * RecordLogs.logVisit.
 */
package com.belvania.fieldtrials.backend.db.dao;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.RecordLogs;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Visit;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.StringUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class VisitDao extends BaseDao<Visit, String> implements SyncStateSettableEntity {

    public VisitDao(ConnectionSource connectionSource, Class<Visit> tClass) throws SQLException {
        super(connectionSource, tClass);
    }

    /**
     * Joins the scheduled visit id with the site id when one is given. A null or empty site id
     * leaves only the scheduled visit id in the list, so both cases still yield an id. Hyphens are
     * stripped from the string form of the result.
     */
    public static String mainVisitId(String scheduledVisitId, String siteId) {
        List<String> values = Lists.newArrayList(scheduledVisitId);
        if (!TextUtils.isEmpty(siteId)) {
            values.add(siteId);
        }
        return StringUtils.uuidFromComponents(values).toString().replace("-", "");
    }

    public void ensureExists(String scheduledVisitId, String id, String siteId) throws SQLException {
        // Only rows not flagged deleted count as existing, so a soft-deleted id falls through and
        // is written again.
        if (queryBuilder().where().idEq(id).and().eq("deleted", false).countOf() > 0) {
            return;
        }
        Visit visit = new Visit();
        visit.id = id;
        visit.scheduledVisit = new ScheduledVisit(scheduledVisitId);
        visit.historyId = UUID.randomUUID();
        // One Date fills both fields, so a new row's created and modified times are equal, and the
        // history id is fresh for each write.
        Date timestamp = new Date();
        visit.createdTimestamp = timestamp;
        visit.timestamp = timestamp;
        visit.site = new Dimension(siteId);
        // createOrUpdate is used because a deleted row with this id may still be present, and a
        // plain create would clash on the id.
        Dao.visit.createOrUpdate(visit);
        RecordLogs.logVisit(id);
    }

    public void updateDate(String entityId, Date date) throws SQLException {
        UpdateBuilder<Visit, String> updateBuilder = Dao.visit.updateBuilder();
        // Each date change gets a new timestamp and history id and goes back to committed, which
        // is not synced, so the next markRecordsToSync picks it up. A row edited while a batch is
        // uploading also leaves preparing_for_sync, so markRecordsSynced skips it.
        updateBuilder
                .updateColumnValue("timestamp", new Date())
                .updateColumnValue("historyId", UUID.randomUUID())
                .updateColumnValue("state", "committed")
                .updateColumnValue("date", date);
        updateBuilder.where().eq("_id", entityId);
        updateBuilder.update();
        // Logged even when no row matched entityId.
        RecordLogs.logVisit(entityId);
    }

    @Override
    public void markRecordsToSync(String trialId) throws SQLException {
        QueryBuilder siteQueryBuilder = getDao(ScheduledVisit.class).queryBuilder();
        // The subquery selects only _id because ORMLite's in() with a query needs a single column,
        // and it yields the trial's scheduled visits.
        siteQueryBuilder.selectColumns("_id").where().eq("trial_id", trialId);
        UpdateBuilder<Visit, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "preparing_for_sync");
        // Every row not yet synced joins the batch, whether it is committed or was left in
        // preparing_for_sync by an earlier run.
        updateBuilder.where().ne("state", "synced").and().in("scheduledVisit_id", siteQueryBuilder);
        updateBuilder.update();
    }

    @Override
    public void markRecordsSynced(String trialId) throws SQLException {
        QueryBuilder siteQueryBuilder = getDao(ScheduledVisit.class).queryBuilder();
        siteQueryBuilder.selectColumns("_id").where().eq("trial_id", trialId);
        UpdateBuilder<Visit, String> updateBuilder = updateBuilder();
        updateBuilder.updateColumnValue("state", "synced");
        // Only rows still in preparing_for_sync are finished, so anything changed since the batch
        // was marked stays pending.
        updateBuilder.where().eq("state", "preparing_for_sync").and().in("scheduledVisit_id", siteQueryBuilder);
        updateBuilder.update();
    }

    public List<Visit> fetchForTrial(String trialId) throws SQLException {
        QueryBuilder siteQueryBuilder = getDao(ScheduledVisit.class).queryBuilder();
        siteQueryBuilder.selectColumns("_id").where().eq("trial_id", trialId);
        Where<Visit, String> whereExpression = queryBuilder().where();
        // Returns exactly the batch marked by markRecordsToSync, and committed rows not yet marked
        // are left out.
        whereExpression.eq("state", "preparing_for_sync").and().in("scheduledVisit_id", siteQueryBuilder);
        return whereExpression.query();
    }

}
