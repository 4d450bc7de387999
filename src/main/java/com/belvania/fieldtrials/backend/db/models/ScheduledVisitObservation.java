/*
 * ORMLite entity linking one scheduled visit to one BrameTor under its own string _id; both
 * foreign references are required columns.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitObservationDao;

@DatabaseTable(daoClass = ScheduledVisitObservationDao.class)
public class ScheduledVisitObservation {

    public static final String SCHEDULED_VISIT_ID = "scheduledVisit_id";

    @DatabaseField(columnName = "_id", id = true)
    public String id;

    @DatabaseField(canBeNull = false, foreign = true)
    public ScheduledVisit scheduledVisit;

    @DatabaseField(canBeNull = false, foreign = true)
    public BrameTor brameTor;

    // Empty constructor required by ORMLite
    public ScheduledVisitObservation(){

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduledVisitObservation that = (ScheduledVisitObservation) o;
        // Both references are compared by id, so neither may be null here. hashCode instead hashes
        // the referenced objects themselves.
        return Objects.equals(id, that.id)
                && Objects.equals(scheduledVisit.id, that.scheduledVisit.id)
                && Objects.equals(brameTor.id, that.brameTor.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scheduledVisit, brameTor);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper dbHelper, MetaCache localMeta){
        dbHelper.getDao(ScheduledVisitObservation.class).createOrUpdate(this);
    }
}
