/*
 * ORMLite entity describing a kind of dimension: its name, a date flag and a slug. The role checks
 * compare the slug with fixed constants, and save inserts or updates the row by id.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import app.dataset.dimension.DimensionMetaInfo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;

@DatabaseTable(daoClass = DimensionMetaDao.class)

public class DimensionMeta extends AbstractModelWithId implements DimensionMetaInfo {
    public static final String CV_SLUG = "crop_variety";
    public static final String SITE_SLUG = "site";
    /**
     * The equals call is made on the constant, so a null slug matches no role and never throws.
     */
    private static final String REPLICATION_SLUG = "repetition";
    public static final String SLUG = "slug";

    /**
     * Lazily loaded Dimension rows whose foreign key points at this meta, ordered by their name
     * column when iterated.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "name")
    private ForeignCollection<Dimension> dimensions;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField
    public boolean isDate;

    @DatabaseField
    public String slug;

    public DimensionMeta(String idVal) {
        id = idVal;
    }

    public DimensionMeta() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCropVariety() {
        return CV_SLUG.equals(slug);
    }

    @Override
    public boolean isReplication() {
        return REPLICATION_SLUG.equals(slug);
    }

    @Override
    public boolean isSite() {
        return SITE_SLUG.equals(slug);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        Dao<DimensionMeta, String> dao = h.getDao(DimensionMeta.class);
        dao.createOrUpdate(this);
    }

}
