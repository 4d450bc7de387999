/*
 * Passes each entity, in list order, to the callback's upgrade along with the shared database and
 * cache.
 */
package app.db.dao

import app.sync.core.MetaCache
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper

internal object BatchSaver {

    fun saveAll(callback: UpgradeCallback, entities: List<Any>, database: DatabaseOpenHelper, cache: MetaCache) {
        entities.forEach { callback.upgrade(it, database, cache) }
    }

}
