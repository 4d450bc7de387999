/*
 * ORMLite entity for a site: a required dimension, optional coordinates, a country id in the
 * country_id column, and optional partner, customer and source site references. save inserts or
 * updates it through the helper's DAO.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import com.belvania.fieldtrials.backend.db.dao.SiteDao;

@DatabaseTable(daoClass = SiteDao.class)
public class Site extends AbstractModelWithId {

    public static final String DIMENSION_ID = "dimension_id";
    public static final String COUNTRY_ID = "country_id";

    @DatabaseField(canBeNull = false, foreign = true)
    public Dimension dimension;

    @DatabaseField
    public Double lat;

    @DatabaseField
    public Double lng;

    @DatabaseField(columnName = COUNTRY_ID)
    public Integer countryId;

    @DatabaseField(foreign = true)
    public Partner partner;

    /**
     * Refers to another Site row, stored as a foreign id column.
     */
    @DatabaseField(foreign = true)
    public Site source;

    @DatabaseField(foreign = true)
    public Customer customer;

    // Empty constructor required by ORMLite
    @SuppressWarnings("unused")
    public Site() {
    }

    public Site(String id) {
        this.id = id;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper dbHelper, MetaCache localMeta) {
        // createOrUpdate inserts or updates by id; @SneakyThrows rethrows its SQLException
        // unchecked.
        dbHelper.getDao(Site.class).createOrUpdate(this);
    }
}
