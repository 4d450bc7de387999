/*
 * Wraps local Visit rows as sync objects, using the BaseSyncVisit constructor to copy each one.
 * fetch goes through the shared base helper with the static visit DAO, while fetchForTrial wraps
 * only the visits the DAO returns for one trial.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.messages.android.ChangeReasonLogs;

import com.belvania.fieldtrials.backend.db.models.Visit;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class SyncVisit extends BaseSyncVisit<Visit> {
    public SyncVisit(Visit v) {
        super(v);
    }

    public static List<SyncVisit> fetch() {
        return fetch(ChangeReasonLogs.visitDao, SyncVisit::new);
    }

    @SneakyThrows
    public static List<SyncVisit> fetchForTrial(String trialId) {
        List<Visit> visits = ChangeReasonLogs.visitDao.fetchForTrial(trialId);

        List<SyncVisit> syncVisits = new ArrayList<>(visits.size());
        for (Visit visit : visits) {
            syncVisits.add(new SyncVisit(visit));
        }
        return syncVisits;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
