package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Site;
import com.belvania.fieldtrials.backend.db.models.StaffPermission;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.sql.SQLException;

/**
 * Server record of a staff permission on a trial, optionally limited to a site and a scheduled
 * visit; all references are ids only.
 */
public class SyncTrialPermission implements SyncObject {
    public String id;
    public String site;
    public String scheduledVisit;
    public String trial;

    public SyncTrialPermission() {
    }

    /**
     * Written with createOrUpdate, so the same permission id received again replaces the row.
     */
    @Override
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        StaffPermission permission = new StaffPermission();
        permission.id = id;
        permission.setTrial(new Trial(trial));
        permission.setSite(site == null ? null : new Site(site));
        permission.setScheduledVisit(scheduledVisit == null ? null : new ScheduledVisit(scheduledVisit));
        try {
            Dao<StaffPermission, ?> dao = db.getDao(StaffPermission.class);
            dao.createOrUpdate(permission);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
