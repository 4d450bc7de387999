/*
 * Wraps local ExtraLog rows as SyncExtraLog objects, adding the log's version and source id to
 * what BaseSyncExtra carries. fetch uses the shared base helper with this class's constructor as
 * the factory. fetchForTrial reads one trial's logs through ExtraLogDao and refreshes dataset and
 * user before wrapping.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.ExtraLog;

import java.util.Objects;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.ExtraLogDao;

public class SyncExtraLog extends BaseSyncExtra<ExtraLog> {
    public int version;
    public String source_id;

    public SyncExtraLog(ExtraLog extraLog) {
        super(extraLog);
        this.version = extraLog.version;
        // sourceId must be non-null, since toString is called on it; the id is kept as text.
        this.source_id = extraLog.sourceId.toString();
    }

    public static List<SyncExtraLog> fetch(DatabaseOpenHelper helper) throws SQLException {
        return BaseSyncExtra.fetch(ExtraLog.class, helper, model -> new SyncExtraLog(model));
    }

    public static List<SyncExtraLog> fetchForTrial(DatabaseOpenHelper helper, String trialId) throws SQLException {
        ExtraLogDao dao = helper.getDao(ExtraLog.class);
        List<ExtraLog> extraLogs = dao.fetchForTrial(trialId);
        List<SyncExtraLog> result = new ArrayList<>(extraLogs.size());
        // Runs before wrapping, so the constructor copies from refreshed models.
        AbstractMeasurableModel.refreshDatasetAndUser(extraLogs);
        for (ExtraLog extraLog : extraLogs) {
            result.add(new SyncExtraLog(extraLog));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SyncExtraLog that = (SyncExtraLog) o;
        // Reached only when the base fields already match; version and source id then decide.
        return version == that.version && Objects.equals(source_id, that.source_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), version, source_id);
    }
}
