/*
 * Maps choice records from sync JSON to MeasurementChoice rows, each tied to its MeasurementType
 * by id alone. saveAll upserts a whole list through createOrUpdate with one DAO, while save
 * inserts a single record with create. Both build the entity through createMeasurementChoice.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncMeasurementChoice implements SyncObject {
    public String id;
    public String name;
    public String measurement_type_id;
    public String file_name;
    public String file_public_url;
    /**
     * Boxed, so a choice sent without a value stays null instead of 0.
     */
    public Double value;

    /**
     * Null file fields become empty strings, as in SyncBrameTorPicture. name and value are copied
     * as they are, null included.
     */
    private MeasurementChoice createMeasurementChoice() {
        MeasurementChoice mc = new MeasurementChoice();
        mc.id = id;
        mc.measurementType = new MeasurementType(measurement_type_id);
        mc.name = name;
        mc.value = value;
        mc.fileName = (file_name == null) ? "" : file_name;
        mc.filePublicURL = (file_public_url == null) ? "" : file_public_url;
        return mc;
    }

    /**
     * Passes the trial ids to the DAO's deletePreservingTrials. getDao must return a DeletableByTrialEntity here, or the cast
     * throws ClassCastException.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper databaseOpenHelper, List<String> trialIds) {
        ((DeletableByTrialEntity) databaseOpenHelper.getDao(MeasurementChoice.class))
                .deletePreservingTrials(trialIds);
    }

    /**
     * A stored choice id is updated in place and a new one is inserted. If an id repeats in the
     * list, the last entry's values are kept.
     */
    @SneakyThrows
    public static void saveAll(List<SyncMeasurementChoice> syncMeasurementChoices,
                               DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<MeasurementChoice, String> measurementChoiceDao = databaseOpenHelper.getDao(MeasurementChoice.class);
        for (SyncMeasurementChoice syncMeasurementChoice : syncMeasurementChoices) {
            measurementChoiceDao.createOrUpdate(syncMeasurementChoice.createMeasurementChoice());
        }
    }

    /**
     * All six fields take part, the same set that hashCode hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncMeasurementChoice that = (SyncMeasurementChoice) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(measurement_type_id, that.measurement_type_id) &&
                Objects.equals(value, that.value) &&
                Objects.equals(file_name, that.file_name) &&
                Objects.equals(file_public_url, that.file_public_url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, measurement_type_id, value, file_name, file_public_url);
    }

    /**
     * Uses create here, not the createOrUpdate of saveAll. The MetaCache argument is not read.
     */
    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<MeasurementChoice, String> measurementChoiceDao = databaseOpenHelper.getDao(MeasurementChoice.class);
        measurementChoiceDao.create(createMeasurementChoice());
    }
}
