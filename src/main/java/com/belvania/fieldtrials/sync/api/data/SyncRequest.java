/*
 * Decides whether the device has local changes the server has not received since a given time. It
 * also wraps the Context constructor of BaseSyncRequest. needSync asks each of several change
 * tables in turn through the static DAOs and helpers on ChangeReasonLogs and SyncStates.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.messages.android.ChangeReasonLogs;
import app.sync.core.SyncStates;

import android.content.Context;

import java.sql.SQLException;
import java.util.Date;

public class SyncRequest extends BaseSyncRequest {
    /**
     * The Context is passed straight to BaseSyncRequest; this class adds no state of its own.
     */
    public SyncRequest(Context context) {
        super(context);
    }

    /**
     * True as soon as any table has rows not synced since timestamp; later checks are skipped.
     * Dimensions and feedback are checked by their "createdTimestamp" column. Any check may throw
     * SQLException.
     */
    public static boolean needSync(final Date timestamp) throws SQLException {
        // fact and extra are asked through their own needSync methods. Every other table goes
        // through SyncStates.hasUnsyncedSince with the name of its time column. Because of ||, a
        // true result from an earlier table skips the later queries.
        return SyncStates.hasUnsyncedSince(ChangeReasonLogs.visit, "timestamp", timestamp) ||
                ChangeReasonLogs.fact.needSync(timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.factRanking, "timestamp", timestamp) ||
                ChangeReasonLogs.extra.needSync(timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.dimension, "createdTimestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.plot, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.factLog, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.factRankingLog, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.extraLog, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.visitLog, "timestamp", timestamp) ||
                SyncStates.hasUnsyncedSince(ChangeReasonLogs.feedback, "createdTimestamp", timestamp);
    }
}
