/*
 * Wraps local VisitLog rows for sync the same way visits are wrapped, adding the log's version and
 * source id on top of what BaseSyncVisit copies.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.messages.android.ChangeReasonLogs;

import com.belvania.fieldtrials.backend.db.models.VisitLog;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class SyncVisitLog extends BaseSyncVisit<VisitLog> {
    public int version;
    public String source_id;

    /**
     * The base constructor copies the shared visit fields; the two extra fields are then taken
     * from the same VisitLog.
     */
    public SyncVisitLog(VisitLog v) {
        super(v);
        this.version = v.version;
        this.source_id = v.sourceId;
    }

    public static List<SyncVisitLog> fetch() {
        return fetch(ChangeReasonLogs.visitLogDao, SyncVisitLog::new);
    }

    @SneakyThrows
    public static List<SyncVisitLog> fetchForTrial(String trialId) {
        List<VisitLog> visitLogs = ChangeReasonLogs.visitLogDao.fetchForTrial(trialId);

        // Presized to the fetched count, giving one wrapper per VisitLog in the order the DAO
        // returned them.
        List<SyncVisitLog> syncVisitLogs = new ArrayList<>(visitLogs.size());
        for (VisitLog visitLog : visitLogs) {
            syncVisitLogs.add(new SyncVisitLog(visitLog));
        }
        return syncVisitLogs;
    }
}
