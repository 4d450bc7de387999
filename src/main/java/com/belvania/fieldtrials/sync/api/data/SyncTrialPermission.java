package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Site;
import com.belvania.fieldtrials.backend.db.models.StaffPermission;
import com.belvania.fieldtrials.backend.db.models.Trial;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import app.sync.core.MetaCache;

/**
 * A staff member's permission for a site and/or scheduled visit of a trial, as the per-trial sync
 * sends it ("staff_site_scheduled_visit_permissions"); all references are ids only. save stores it
 * as a StaffPermission row.
 */
public class SyncTrialPermission implements SyncObject {
    private String id;
    private String site;
    private String scheduledVisit;
    private String trial;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getScheduledVisit() {
        return scheduledVisit;
    }

    public void setScheduledVisit(String scheduledVisit) {
        this.scheduledVisit = scheduledVisit;
    }

    public String getTrial() {
        return trial;
    }

    public void setTrial(String trial) {
        this.trial = trial;
    }

    /**
     * A missing site or scheduled visit leaves that reference null.
     */
    @Override
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        StaffPermission permission = new StaffPermission();
        permission.id = id;
        permission.setTrial(new Trial(trial));
        permission.setSite(site != null ? new Site(site) : null);
        permission.setScheduledVisit(scheduledVisit != null ? new ScheduledVisit(scheduledVisit) : null);
        try {
            Dao<StaffPermission, String> dao = db.getDao(StaffPermission.class);
            dao.createOrUpdate(permission);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
