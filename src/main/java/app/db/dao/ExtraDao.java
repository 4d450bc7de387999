/*
 * Queries and updates extra rows, which belong to datasets and may carry a file to upload. Sync
 * state moves in two steps: markPendingSync moves the trial's unsynced extras to
 * preparing_for_sync, and markSynced moves those still preparing to synced. Upload lookups select
 * extras that have a filename and are neither uploaded nor deleted.
 */
package app.db.dao;

import app.sync.core.SyncStates;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.Extra;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExtraDao extends BaseDao implements SyncableDao {

    public ExtraDao(ConnectionSource connectionSource, Class<Extra> clazz) throws SQLException {
        super(connectionSource, (Class) clazz);
    }

    /**
     * Base filter for files awaiting upload. A non-null since keeps only rows older than it.
     * Without includeUnsynced, only rows whose state is synced qualify.
     */
    @SneakyThrows
    private Where buildPendingUploadQuery(boolean includeUnsynced, Date since) {
        Where where = queryBuilder().where()
                .eq("fileUploaded", false)
                .and()
                .eq("deleted", false)
                .and()
                .isNotNull("filename");

        if (since != null) {
            where = where.and().lt("timestamp", since);
        }

        if (!includeUnsynced) {
            where = where.and().eq("state", "synced");
        }

        return where;
    }

    /**
     * Limits the query to extras whose dataset belongs to the trial, using a subquery on dataset
     * ids.
     */
    @SneakyThrows
    private Where datasetsInTrial(String trialId) {
        QueryBuilder datasetSubQuery = daoFor(Dataset.class).queryBuilder();
        datasetSubQuery.selectColumns("_id").where().eq("trial_id", trialId);

        return queryBuilder().where().in("dataset_id", datasetSubQuery);
    }

    @Override
    @SneakyThrows
    public void markSynced(String trialId) {
        QueryBuilder datasetSubQuery = daoFor(Dataset.class).queryBuilder();
        datasetSubQuery.selectColumns("_id").where().eq("trial_id", trialId);

        UpdateBuilder ub = updateBuilder();
        // Also clears updatedAttributes as the row becomes synced.
        ub.updateColumnValue("state", "synced").updateColumnValue("updatedAttributes", null);
        ub.where().eq("state", "preparing_for_sync").and().in("dataset_id", datasetSubQuery);
        ub.update();
    }

    @Override
    @SneakyThrows
    public void markPendingSync(String trialId) {
        QueryBuilder datasetSubQuery = daoFor(Dataset.class).queryBuilder();
        datasetSubQuery.selectColumns("_id").where().eq("trial_id", trialId);

        UpdateBuilder ub = updateBuilder();
        ub.updateColumnValue("state", "preparing_for_sync");
        ub.where().ne("state", "synced").and().in("dataset_id", datasetSubQuery);
        ub.update();
    }

    @SneakyThrows
    public List<Extra> findPendingForTrial(String trialId) {
        return datasetsInTrial(trialId).and().eq("state", "preparing_for_sync").query();
    }

    /**
     * True if SyncStates reports unsynced rows since the date, or if a synced extra older than it
     * still has a file to upload. The count query runs only when the first check is false.
     */
    public boolean hasPendingUploads(Date since) throws SQLException {
        // Using countOf() to avoid reading unnecessary rows from the database
        return SyncStates.hasUnsyncedSince(this, "timestamp", since) ||
                buildPendingUploadQuery(false, since).countOf() > 0;
    }

    /**
     * Appends to the caller's list instead of returning a new one, and applies no time limit.
     */
    @SneakyThrows
    public void collectPendingUploads(List<Extra> extras, boolean includeUnsynced) {
        extras.addAll(buildPendingUploadQuery(includeUnsynced, null).query());
    }

    /**
     * Unlike the pending upload query, this applies no state filter and also excludes empty
     * filenames. It returns a new ArrayList copy.
     */
    @SneakyThrows
    public ArrayList<Extra> findUploadable(String trialId) {
        List<Extra> rst = datasetsInTrial(trialId).and()
                .eq("fileUploaded", false)
                .and()
                .eq("deleted", false)
                .and()
                .isNotNull("filename")
                .and()
                .not()
                .eq("filename", "")
                .query();
        return new ArrayList<>(rst);
    }
}
