/*
 * Wraps an OrmLite Dao of any entity and key type as a Repository.
 */
package database

import com.j256.ormlite.dao.Dao

class OrmLiteRepository(
    private val dao: Dao<*, *>,
) : Repository
