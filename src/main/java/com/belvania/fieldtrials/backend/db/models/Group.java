/*
 * Maps a group row with a required name, stored and loaded through the generic BaseDao.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(
        daoClass = BaseDao.class
)
public class Group extends AbstractModelWithId {
    @DatabaseField(canBeNull = false)
    public String name;
}
