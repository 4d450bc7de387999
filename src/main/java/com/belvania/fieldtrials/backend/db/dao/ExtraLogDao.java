/*
 * Tracks the sync state of extra log rows per trial in two phases, each step limited by a subquery
 * of the trial's dataset ids. markRecordsToSync flags every row not in state synced as
 * preparing_for_sync. fetchForTrial returns exactly the flagged rows, so it finds them only after
 * that call. markRecordsSynced then moves only flagged rows to synced.
 */
package com.belvania.fieldtrials.backend.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.ExtraLog;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class ExtraLogDao extends BaseDao<ExtraLog, java.util.UUID> implements SyncStateSettableEntity {

    public static final String TAG = "ExtraLogDao";

    public ExtraLogDao(ConnectionSource ds, Class<ExtraLog> daoClass) throws SQLException {
        super(ds, daoClass);
    }

    @Override
    public void markRecordsToSync(String trialId) throws SQLException {
        QueryBuilder<Dataset, ?> qb1 = this.getDao(Dataset.class).queryBuilder();
        qb1.selectColumns("_id").where().eq("trial_id", trialId);

        UpdateBuilder<ExtraLog, UUID> update = updateBuilder();
        update.updateColumnValue("state", "preparing_for_sync");
        // Rows already synced are skipped, so the batch holds only rows in some other state.
        update.where().ne("state", "synced").and().in("dataset_id", qb1);
        update.update();

    }

    @Override
    public void markRecordsSynced(String trialId) throws SQLException {
        QueryBuilder<Dataset, ?> qb1 = this.getDao(Dataset.class).queryBuilder();
        qb1.selectColumns("_id").where().eq("trial_id", trialId);

        UpdateBuilder<ExtraLog, UUID> update = updateBuilder();
        update.updateColumnValue("state", "synced");
        update.updateColumnValue("updatedAttributes", null);
        // Only rows still preparing_for_sync move to synced, with updatedAttributes set to null;
        // rows in any other state keep both columns.
        update.where().eq("state", "preparing_for_sync").and().in("dataset_id", qb1);
        update.update();
    }

    public List<ExtraLog> fetchForTrial(String trialId) throws SQLException {
        QueryBuilder<Dataset, ?> qb1 = getDao(Dataset.class).queryBuilder();
        qb1.selectColumns("_id").where().eq("trial_id", trialId);

        return queryBuilder().where().eq("state", "preparing_for_sync").and()
                .in("dataset_id", qb1).query();

    }

}
