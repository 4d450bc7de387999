/*
 * DAO for AttributeChoice rows keyed by a String id, adding nothing to the shared BaseDao
 * behaviour.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import java.sql.SQLException

class AttributeChoiceDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, clazz: Class<AttributeChoice>) : BaseDao<AttributeChoice, String>(connectionSource, clazz) {
}
