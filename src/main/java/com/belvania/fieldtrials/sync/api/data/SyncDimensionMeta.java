/*
 * Holds a dimension meta record from sync JSON and writes it to the local DimensionMeta table.
 * createDimensionMeta copies the fields. save inserts a single record, saveAll upserts a list, and
 * deletePreservingTrials hands pruning to the DAO.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncDimensionMeta implements SyncObject {
    public String id;
    public String name;
    public String slug;
    /**
     * Jackson leaves it false when the JSON omits is_date.
     */
    public boolean is_date;

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        DimensionMeta dimensionMeta = createDimensionMeta();
        Dao<DimensionMeta, String> dao = helper.getDao(DimensionMeta.class);
        // create inserts, so an id already stored makes the DAO throw; saveAll uses createOrUpdate
        // instead.
        dao.create(dimensionMeta);
    }

    private DimensionMeta createDimensionMeta() {
        DimensionMeta dm = new DimensionMeta();
        dm.id = this.id;
        dm.name = this.name;
        dm.slug = this.slug;
        dm.isDate = this.is_date;
        return dm;
    }

    @SneakyThrows
    public static void saveAll(List<SyncDimensionMeta> dims, DatabaseOpenHelper helper, MetaCache metaCache) {
        // The DAO is fetched once and reused for the whole list.
        Dao<DimensionMeta, String> dao = helper.getDao(DimensionMeta.class);
        for (SyncDimensionMeta dim : dims) {
            DimensionMeta dimensionMeta = dim.createDimensionMeta();
            // Upserting by id keeps one row per meta when the same list is saved again. A null
            // list throws before anything is written.
            dao.createOrUpdate(dimensionMeta);
        }
    }

    /**
     * The DAO must implement DeletableByTrialEntity; which rows survive is decided by its deletePreservingTrials.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper helper, List<String> pruneTrialIds) {
        Dao<DimensionMeta, String> dao = helper.getDao(DimensionMeta.class);
        ((DeletableByTrialEntity) dao).deletePreservingTrials(pruneTrialIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncDimensionMeta that = (SyncDimensionMeta) o;
        // Compares the same four fields that hashCode hashes.
        return is_date == that.is_date && Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(slug, that.slug);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, slug, is_date);
    }
}
