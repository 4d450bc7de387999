/*
 * Crop-variety links from the server, each pairing a dimension id with a crop dimension id.
 * deleteAll empties the table, and saveAll or save insert rows. Because these use create, which
 * only inserts and never updates, existing rows are not replaced.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.CropVariety;
import com.belvania.fieldtrials.backend.db.models.Dimension;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncCropVariety implements SyncObject {
    public String dimension_ptr_id;
    public String crop_id;

    @SneakyThrows
    public static void deleteAll(DatabaseOpenHelper db) {
        // A delete builder with no where clause removes every CropVariety row.
        db.getDao(CropVariety.class).deleteBuilder().delete();
    }

    @SneakyThrows
    public static void saveAll(List<SyncCropVariety> cropVarieties, DatabaseOpenHelper db, MetaCache metaCache) {
        Dao<CropVariety, Integer> dao = db.getDao(CropVariety.class);
        for (SyncCropVariety cropVariety : cropVarieties) {
            dao.create(cropVariety.crateCropVariety());
        }
    }

    /**
     * Both references are Dimension objects built from ids alone, without a lookup; the crop is
     * stored as a Dimension as well.
     */
    private CropVariety crateCropVariety() {
        CropVariety cropVariety = new CropVariety();
        cropVariety.dimension = new Dimension(this.dimension_ptr_id);
        cropVariety.crop = new Dimension(this.crop_id);

        return cropVariety;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncCropVariety that = (SyncCropVariety) o;
        return Objects.equals(dimension_ptr_id, that.dimension_ptr_id) && Objects.equals(crop_id, that.crop_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension_ptr_id, crop_id);
    }

    @SneakyThrows
    @Override
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        // Inserts a single row the same way saveAll does for each item.
        db.getDao(CropVariety.class).create(this.crateCropVariety());
    }
}
