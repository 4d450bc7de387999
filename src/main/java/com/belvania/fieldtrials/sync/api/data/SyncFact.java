/*
 * Exposes local Fact rows as SyncFact objects, either all rows or only one trial's, by passing
 * both classes to the generic BaseSyncFact fetch helpers.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Fact;

import java.sql.SQLException;
import java.util.List;

public class SyncFact extends BaseSyncFact<Fact> {

    public static List<SyncFact> fetch(DatabaseOpenHelper helper) throws SQLException {
        return BaseSyncFact.fetch(SyncFact.class, Fact.class, helper);
    }

    public static List<SyncFact> fetchForTrial(DatabaseOpenHelper helper, String trialId) throws SQLException {
        return BaseSyncFact.fetchForTrial(SyncFact.class, Fact.class, helper, trialId);
    }
}
