/*
 * Callback receiving a parameter, the open helper and a MetaCache.
 */
package app.db.dao;

import app.sync.core.MetaCache;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

public interface UpgradeCallback {
    void upgrade(Object param, DatabaseOpenHelper helper, MetaCache Cash);
}
