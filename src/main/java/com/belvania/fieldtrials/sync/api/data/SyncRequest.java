package com.belvania.fieldtrials.sync.api.data;

import app.messages.android.ChangeReasonLogs;
import app.sync.core.SyncStates;

import android.content.Context;

import java.sql.SQLException;
import java.util.Date;

/**
 * Sync request that uses this app's tables to decide whether a sync is due.
 */
public class SyncRequest extends BaseSyncRequest {
    public SyncRequest(Context context) {
        super(context);
    }

    /**
     * True as soon as any table has rows not synced since timestamp; later checks are skipped.
     * Treatments and sources are checked by their "createdTimestamp" column. Any check may throw
     * SQLException.
     */
    public static boolean needSync(final Date timestamp) throws SQLException {
        return SyncStates.hasUnsyncedSince(ChangeReasonLogs.trialDao, "timestamp", timestamp) ||
                ChangeReasonLogs.datasetDao.needsSync(timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.ruleDao, "timestamp", timestamp) ||
                ChangeReasonLogs.dimensionDao.needsSync(timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.treatmentDao, "createdTimestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.plotDao, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.brameTorDao, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.customerDao, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.tenantDao, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.dimensionMetaDao, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.sourceDao, "createdTimestamp", timestamp);
    }
}
