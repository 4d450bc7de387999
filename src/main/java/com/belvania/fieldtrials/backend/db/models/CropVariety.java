/*
 * Link row that ties one dimension to another dimension held as crop; both references are required
 * and stored as foreign ids without auto-refresh. save uses create rather than createOrUpdate, as
 * the class has no id to match an existing row on.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

@DatabaseTable(daoClass = BaseDao.class)
public class CropVariety {
    static final String SLUG = "crop_variety";


    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public Dimension dimension;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public Dimension crop;

    public CropVariety() {
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache mc) {
        db.getDao(CropVariety.class).create(this);
    }

}
