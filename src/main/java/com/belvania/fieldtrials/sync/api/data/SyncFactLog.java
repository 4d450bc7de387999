/*
 * Exposes local FactLog rows as SyncFactLog objects through the generic BaseSyncFact helpers and
 * adds the log's version and source id. Those two fields are filled in init after the base part.
 * equals and hashCode extend the base versions with them.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.FactLog;

import java.util.Objects;

import java.sql.SQLException;
import java.util.List;

public class SyncFactLog extends BaseSyncFact<FactLog> {
    public int version;
    public String source_id;

    public static List<SyncFactLog> fetch(DatabaseOpenHelper helper) throws SQLException {
        return BaseSyncFact.fetch(SyncFactLog.class, FactLog.class, helper);
    }

    public static List<SyncFactLog> fetchForTrial(DatabaseOpenHelper helper, String trialId) throws SQLException {
        return BaseSyncFact.fetchForTrial(SyncFactLog.class, FactLog.class, helper, trialId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SyncFactLog that = (SyncFactLog) o;
        return version == that.version && Objects.equals(source_id, that.source_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), version, source_id);
    }

    @Override
    public void init(DatabaseOpenHelper helper, FactLog fact) {
        // The base fields are set first. sourceId, which must be non-null for toString, is then
        // stored as text.
        super.init(helper, fact);
        this.version = fact.version;
        this.source_id = fact.sourceId.toString();
    }
}
