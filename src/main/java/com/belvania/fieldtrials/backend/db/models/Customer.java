/*
 * Stores a customer as an id plus an optional name. save writes it with createOrUpdate, so an
 * existing row with the same id is updated instead of inserted again.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class Customer extends AbstractModelWithId {

    @DatabaseField
    public String name;

    public Customer() {
    }

    public Customer(String id) {
        this.id = id;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache mc) {
        db.getDao(Customer.class).createOrUpdate(this);
    }

}
