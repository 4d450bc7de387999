/*
 * Maps one named choice row to its table through ORMLite and saves it, with each choice linked to
 * its AttributeChoiceList by a foreign column.
 */
package com.belvania.fieldtrials.backend.db.models

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.AttributeChoiceDao

@DatabaseTable(daoClass = AttributeChoiceDao::class)
data class AttributeChoice @JvmOverloads constructor(
        @DatabaseField(canBeNull = false)
        var name: String = "",
        @DatabaseField(foreign = true)
        var choiceList: AttributeChoiceList = AttributeChoiceList()
) : AbstractModelWithId() {

    companion object {
        /**
         * Default ORMLite column name of the foreign choiceList field, which is the field name
         * plus _id, for queries that filter choices by list.
         */
        const val CHOICE_LIST_ID = "choiceList_id"
    }

    fun save(db: DatabaseOpenHelper) {
        val choiceDao: Dao<AttributeChoice, *> = db.getDao(AttributeChoice::class.java)

        // createOrUpdate inserts when no row with this id exists and updates it otherwise.
        choiceDao.createOrUpdate(this)
    }
}
