/*
 * Maps MeasurementType records (id, name, rating flag) from sync JSON to their table. saveAll
 * upserts a list, save inserts one record, and deletePreservingTrials passes trial ids to the
 * table's DAO.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncMeasurementType implements SyncObject {
    public String id;
    public String name;
    public boolean rating;

    private MeasurementType createMeasurementType() {
        MeasurementType measurementType = new MeasurementType();
        measurementType.id = id;
        measurementType.name = name;
        measurementType.rating = rating;
        return measurementType;
    }

    /**
     * The DAO must implement DeletableByTrialEntity, or the cast throws ClassCastException.
     * SneakyThrows lets checked exceptions from getDao escape undeclared.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper databaseOpenHelper, List<String> trialIds) {
        ((DeletableByTrialEntity) databaseOpenHelper.getDao(MeasurementType.class))
                .deletePreservingTrials(trialIds);
    }

    /**
     * Uses one DAO for the whole list. Each record inserts or overwrites the row with its id, so
     * if an id repeats, the last entry is kept.
     */
    @SneakyThrows
    public static void saveAll(List<SyncMeasurementType> syncMeasurementTypes,
                               DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<MeasurementType, String> measurementTypesDao = databaseOpenHelper.getDao(MeasurementType.class);
        for (SyncMeasurementType syncMeasurementType : syncMeasurementTypes) {
            measurementTypesDao.createOrUpdate(syncMeasurementType.createMeasurementType());
        }
    }

    /**
     * rating, id and name decide both equality and the hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncMeasurementType that = (SyncMeasurementType) o;
        return rating == that.rating &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, rating);
    }

    /**
     * Inserts with create, not createOrUpdate. The MetaCache argument is not read.
     */
    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<MeasurementType, String> measurementTypesDao = databaseOpenHelper.getDao(MeasurementType.class);
        measurementTypesDao.create(createMeasurementType());
    }
}
