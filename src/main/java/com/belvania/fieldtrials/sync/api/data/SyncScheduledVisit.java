/*
 * Converts scheduled-visit records from the server into local ScheduledVisit rows. Jackson fills
 * the fields and ignores unknown properties. createScheduledVisit copies them, replacing the trial
 * and base-date ids with id-only stubs. save upserts through the shared
 * ChangeReasonLogs.scheduledVisitDao, so a repeated sync of the same id updates the row.
 * deletePreservingTrials removes scheduled visits whose trial ids are not in the kept list.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.messages.android.ChangeReasonLogs;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Trial;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncScheduledVisit implements SyncObject {
    public String id;
    public String trial_id;
    public String name;
    public String code;
    public String base_date_id;
    /**
     * Nullable: an absent or null offset stays null instead of becoming 0.
     */
    public Integer days_offset;
    /**
     * Nullable like days_offset.
     */
    public Integer days_after_planting;
    /**
     * Primitive, so an absent JSON property leaves it at 0.
     */
    public int order;
    /**
     * Primitive, so an absent JSON property leaves it at 0.
     */
    public int n_min_visits;
    /**
     * Nullable, so a missing maximum is kept as null rather than 0.
     */
    public Integer n_max_visits;

    public SyncScheduledVisit() {
    }

    /**
     * Trial and base date are id-only stubs. A BrameTor stub is built even when
     * base_date_id is null.
     */
    private ScheduledVisit createScheduledVisit() {
        // The id goes through the constructor; every other field is assigned afterwards.
        ScheduledVisit scheduledVisit = new ScheduledVisit(this.id);
        scheduledVisit.trial = new Trial(this.trial_id);
        scheduledVisit.name = this.name;
        scheduledVisit.code = this.code;
        scheduledVisit.baseDate = new BrameTor(this.base_date_id);
        scheduledVisit.daysOffset = this.days_offset;
        scheduledVisit.daysAfterPlanting = this.days_after_planting;
        scheduledVisit.order = this.order;
        // Nullable Integers stay null here; the primitive order and n_min_visits carry 0 when the
        // JSON lacked them.
        scheduledVisit.nMinVisits = this.n_min_visits;
        scheduledVisit.nMaxVisits = this.n_max_visits;
        return scheduledVisit;
    }

    /**
     * The ScheduledVisit DAO is used as a DeletableByTrialEntity; it is handed the trial ids to keep.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper db, List<String> preserveTrialIds) {
        DeletableByTrialEntity dao = db.getDao(ScheduledVisit.class);
        dao.deletePreservingTrials(preserveTrialIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncScheduledVisit that = (SyncScheduledVisit) o;
        // Primitives are compared with == before the Objects.equals checks on the reference
        // fields.
        return order == that.order &&
                n_min_visits == that.n_min_visits &&
                Objects.equals(id, that.id) &&
                Objects.equals(trial_id, that.trial_id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(base_date_id, that.base_date_id) &&
                Objects.equals(days_offset, that.days_offset) &&
                Objects.equals(days_after_planting, that.days_after_planting) &&
                Objects.equals(n_max_visits, that.n_max_visits);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares.
        return Objects.hash(id, trial_id, name, base_date_id, days_offset, days_after_planting,
                order, n_min_visits, n_max_visits);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        ScheduledVisit obj = this.createScheduledVisit();
        // createOrUpdate inserts a new id and updates an existing one; an exception surfaces
        // unchecked through @SneakyThrows.
        ChangeReasonLogs.scheduledVisitDao.createOrUpdate(obj);
    }
}
