/*
 * Gives Unit rows, keyed by String ids, only the shared BaseDao operations.
 */
package app.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.Unit

internal class UnitDao(source: ConnectionSource, clazz: Class<Unit>) : BaseDao<Unit, String>(source, clazz)
