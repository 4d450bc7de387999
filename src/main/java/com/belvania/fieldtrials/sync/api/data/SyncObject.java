/*
 * Contract for synced records that write themselves into the local database.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

public interface SyncObject {
    void save(DatabaseOpenHelper databaseOpenHelper, MetaCache metaCache);
}
