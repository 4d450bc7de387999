/*
 * Maps a named unit system that units and trials refer to. Equality goes by id alone, and save
 * writes the row with createOrUpdate.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class UnitSystem extends AbstractModelWithId {

    public static final String NAME = "name";

    @DatabaseField(canBeNull = false)
    public String name;

    public UnitSystem() {
    }

    public UnitSystem(String id) {
        this.id = id;
    }

    // identity
    @Override
    public boolean equals(Object other) {
        // Any UnitSystem, subclasses included, matches when the ids match; Unit.closest relies on
        // this to filter units.
        if (other != null && other instanceof UnitSystem) {
            return this.id.equals(((UnitSystem) other).getId());
        }
        return false;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        helper.getDao(UnitSystem.class).createOrUpdate(this);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
