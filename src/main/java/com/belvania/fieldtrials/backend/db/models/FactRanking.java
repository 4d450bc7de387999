/*
 * Persists a fact that refers to one BrameTor row and is stored through BaseFactDao. save writes
 * the object with createOrUpdate. The constructors build an empty instance, one bound to a known
 * id, or a copy tied to another dataset.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.UUID;

import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;

@DatabaseTable(
        daoClass = BaseFactDao.class
)
public class FactRanking extends AbstractFact {

    /**
     * Required foreign key, not auto-refreshed, so a loaded row carries a BrameTor holding only
     * its id until it is refreshed.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = false, canBeNull = false)
    public BrameTor brameTor;

    public static final String MEASUREMENT_META_ID = "brameTor_id";

    // -- DB Operations ------------------------------------------------------

    public FactRanking() {
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache cache) {
        helper.getDao(FactRanking.class).createOrUpdate(this);
    }

    public FactRanking(UUID factId) {
        this.id = factId;
    }

    /**
     * Copies the base fields with the given dataset. The copy shares this fact's brameTor
     * object; it is not duplicated.
     */
    public FactRanking(FactRanking factRanking, Dataset dataset) {
        super(factRanking, dataset);
        brameTor = factRanking.brameTor;
    }

}
