/*
 * ORMLite entity for a planned visit of a trial. It holds a name and code, an optional base date
 * reference with day offsets, its position in the order, and limits on how many visits may be
 * added. canAdd checks the maximum, and equals compares the trial id and the scalar settings. save
 * writes the row through the helper's DAO with createOrUpdate.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import com.belvania.fieldtrials.backend.db.dao.ScheduledVisitDao;

@DatabaseTable(daoClass = ScheduledVisitDao.class)
public class ScheduledVisit extends AbstractModelWithId {

    /**
     * Column-name strings for these fields; trial_id follows ORMLite's default naming of the
     * foreign trial column, field name plus _id.
     */
    public static final String TRIAL_ID = "trial_id";
    public static final String ORDER = "order";
    public static final String SHOULD_SHOW_DATE_POPUP = "shouldShowDatePopup";

    @DatabaseField(foreign = true, canBeNull = false)
    public Trial trial;
    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField
    public String code;

    @DatabaseField(foreign = true, canBeNull = true)
    public BrameTor baseDate;
    @DatabaseField
    public Integer daysOffset;
    @DatabaseField
    public Integer daysAfterPlanting;

    @DatabaseField(canBeNull = false)
    public int order;

    @DatabaseField(canBeNull = false)
    public boolean canAddVisit;

    @DatabaseField(canBeNull = false)
    public int nMinVisits;

    @DatabaseField
    public Integer nMaxVisits;

    @DatabaseField
    public boolean shouldShowDatePopup;

    /**
     * With no maximum, any count is allowed. Otherwise the maximum must exceed 1 and a known count
     * must be below it, while a null count passes as soon as the maximum exceeds 1. Example:
     * nMaxVisits 3 with 2 visits gives true, with 3 visits gives false, and nMaxVisits 1 gives
     * false for any count.
     */
    public boolean canAdd(Integer visitsNumber) {
        return nMaxVisits == null || visitsNumber != null && visitsNumber < nMaxVisits && nMaxVisits > 1 || visitsNumber == null && nMaxVisits > 1;
    }

    // Empty constructor required by ORMLite
    public ScheduledVisit() {
    }

    public ScheduledVisit(String id) {
        this.id = id;
    }

    /**
     * Stores the number as its decimal string, so 7 becomes the id "7".
     */
    public ScheduledVisit(int scheduledVisitId) {
        this.id = "" + scheduledVisitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ScheduledVisit that = (ScheduledVisit) o;
        // The trial is compared by id only, so both trials must be non-null. baseDate and
        // shouldShowDatePopup take no part in equality, though hashCode hashes baseDate and the
        // trial objects.
        return order == that.order
                && canAddVisit == that.canAddVisit
                && nMinVisits == that.nMinVisits
                && Objects.equals(trial.id, that.trial.id)
                && Objects.equals(name, that.name)
                && Objects.equals(code, that.code)
                && Objects.equals(daysOffset, that.daysOffset)
                && Objects.equals(daysAfterPlanting, that.daysAfterPlanting)
                && Objects.equals(nMaxVisits, that.nMaxVisits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), trial, name, code, baseDate, daysOffset, daysAfterPlanting, order, canAddVisit, nMinVisits, nMaxVisits);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper dbHelper, MetaCache localMeta) {

        dbHelper.getDao(ScheduledVisit.class).createOrUpdate(this);
    }

}
