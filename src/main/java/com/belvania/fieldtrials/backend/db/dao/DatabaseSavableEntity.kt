/*
 * Defines how a DAO saves entities with access to the database helper and the sync cache. The list
 * overload saves items in order through the single-item save.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.fasterxml.jackson.core.JsonProcessingException
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import app.sync.core.MetaCache as SyncCache
import java.sql.SQLException

interface DatabaseSavableEntity<T> {
    @Throws(JsonProcessingException::class, SQLException::class)
    fun save(entity: T, database: DatabaseOpenHelper, cache: SyncCache)

    @Throws(JsonProcessingException::class, SQLException::class)
    fun save(entities: List<T>, database: DatabaseOpenHelper, cache: SyncCache) {
        // There is no transaction here; an exception stops the loop and leaves earlier items
        // saved.
        for (item in entities) {
            save(item, database, cache)
        }
    }
}
