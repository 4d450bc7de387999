/*
 * Wraps local Extra rows as SyncExtra objects. It takes either every row through the shared
 * BaseSyncExtra.fetch, or only one trial's rows through ExtraDao.fetchForTrial.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.Extra;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.ExtraDao;

public class SyncExtra extends BaseSyncExtra<Extra> {
    public SyncExtra(Extra extra) {
        super(extra);
    }

    public static List<SyncExtra> fetch(DatabaseOpenHelper helper) throws SQLException {
        return BaseSyncExtra.fetch(Extra.class, helper, model -> new SyncExtra(model));
    }

    public static List<SyncExtra> fetchForTrial(DatabaseOpenHelper helper, String trialId) throws SQLException {
        ExtraDao dao = helper.getDao(Extra.class);
        List<Extra> extras = dao.fetchForTrial(trialId);
        List<SyncExtra> result = new ArrayList<>(extras.size());
        // The dataset and user of every extra are refreshed before wrapping, so each SyncExtra is
        // built from the refreshed models.
        AbstractMeasurableModel.refreshDatasetAndUser(extras);
        for (Extra extra : extras)
            result.add(new SyncExtra(extra));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Defers fully to BaseSyncExtra, matching the inherited hashCode.
        return super.equals(o);
    }

}
