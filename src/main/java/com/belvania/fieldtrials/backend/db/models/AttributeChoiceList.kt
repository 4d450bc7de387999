/*
 * Maps a named list of attribute choices to its table through ORMLite; AttributeChoice rows point
 * at it by id.
 */
package com.belvania.fieldtrials.backend.db.models

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.AttributeChoiceListDao

@DatabaseTable(daoClass = AttributeChoiceListDao::class)
data class AttributeChoiceList(
        @DatabaseField
        val name: String = ""
) : AbstractModelWithId() {

    fun save(db: DatabaseOpenHelper) {
        val choiceListDao: Dao<AttributeChoiceList, *> = db.getDao(AttributeChoiceList::class.java)

        // Inserts the list when its id has no row yet, else updates the existing row.
        choiceListDao.createOrUpdate(this)
    }
}
