/*
 * Converts scheduled-visit observation records from the server into local
 * ScheduledVisitObservation rows. Each record links a scheduled visit to a BrameTor through
 * id-only stubs built in createScheduledVisitObservation. save inserts one record and saveAll
 * inserts a list in order, both through the shared ChangeReasonLogs.scheduledVisitObservationDao.
 * deletePreservingTrials clears observations whose trial ids are not in the kept list.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.messages.android.ChangeReasonLogs;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation;

import java.util.Objects;

import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class SyncScheduledVisitObservation implements SyncObject {
    public String id;
    public String scheduled_visit_id;
    /**
     * Its value becomes the id of the BrameTor stub stored on the observation.
     */
    public String measurement_meta_id;

    public SyncScheduledVisitObservation() {
    }

    /**
     * Builds a new observation whose references are stubs holding only ids, which suffices for
     * writing foreign-key columns.
     */
    private ScheduledVisitObservation createScheduledVisitObservation() {
        ScheduledVisitObservation obs = new ScheduledVisitObservation();
        obs.id = this.id;
        // Stubs are built even when the id is null.
        obs.scheduledVisit = new ScheduledVisit(this.scheduled_visit_id);
        obs.brameTor = new BrameTor(this.measurement_meta_id);
        return obs;
    }

    /**
     * The ScheduledVisitObservation DAO is used as a DeletableByTrialEntity; it is handed the trial ids to keep.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper db, List<String> preserveTrialIds) {
        DeletableByTrialEntity dao = db.getDao(ScheduledVisitObservation.class);
        dao.deletePreservingTrials(preserveTrialIds);
    }

    @SneakyThrows
    public static void saveAll(List<SyncScheduledVisitObservation> scheduledVisitObservations, DatabaseOpenHelper db, MetaCache metaCache) {
        // An empty list writes nothing.
        Iterator iterator = scheduledVisitObservations.iterator();

        while(iterator.hasNext()) {
            SyncScheduledVisitObservation scheduledVisitObservation = (SyncScheduledVisitObservation)iterator.next();
            // Each element is inserted with create, not upserted. An exception ends the loop, and
            // observations already created are not rolled back here.
            ChangeReasonLogs.scheduledVisitObservationDao.create(scheduledVisitObservation.createScheduledVisitObservation());
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncScheduledVisitObservation that = (SyncScheduledVisitObservation) o;
        // Compares all three ids; nulls count as equal to nulls.
        return Objects.equals(id, that.id) &&
                Objects.equals(scheduled_visit_id, that.scheduled_visit_id) &&
                Objects.equals(measurement_meta_id, that.measurement_meta_id);
    }

    @Override
    public int hashCode() {
        // Hashes the same ids equals compares.
        return Objects.hash(id, scheduled_visit_id, measurement_meta_id);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache metaCache) {
        ScheduledVisitObservation obj = this.createScheduledVisitObservation();
        // Same insert as one saveAll step, for a single record.
        ChangeReasonLogs.scheduledVisitObservationDao.create(obj);
    }
}
