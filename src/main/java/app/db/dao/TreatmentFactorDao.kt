/*
 * Gives treatment factor rows, keyed by String ids, the shared BaseDao operations and nothing
 * more.
 */
package app.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.TreatmentFactor

internal class TreatmentFactorDao(connectionSource: ConnectionSource, clazz: Class<TreatmentFactor>) : BaseDao<TreatmentFactor, String>(connectionSource, clazz)
