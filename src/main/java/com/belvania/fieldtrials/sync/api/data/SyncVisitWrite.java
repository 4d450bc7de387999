/*
 * Carries a visit as sent by the sync API and upserts it into the local Visit table. createVisit
 * turns the JSON fields into a Visit marked as synced. Both save and saveAll hand it to
 * createOrUpdate on the static ChangeReasonLogs.visitDao, so a visit whose id is already stored is
 * overwritten. equals and hashCode compare every field.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.MetaCache;

import app.messages.android.ChangeReasonLogs;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit;
import com.belvania.fieldtrials.backend.db.models.Visit;

import java.util.Objects;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncVisitWrite implements SyncObject {
    public String id;
    public String scheduled_visit_id;
    /**
     * The visit day is a plain yyyy-MM-dd string with no time part.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public Date date;
    public String site_id;
    /**
     * The Z in the pattern is quoted literal text, not a zone pattern; the UTC timezone makes the
     * digits be read and written as UTC time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    public Date timestamp;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    public Date created_timestamp;
    public boolean deleted;
    public String history_id;
    public boolean marked_completed;

    private Visit createVisit() {
        Visit visitMessage = new Visit();
        visitMessage.id = id;
        // The ScheduledVisit is built from the id alone, even when scheduled_visit_id is null.
        visitMessage.scheduledVisit = new ScheduledVisit(scheduled_visit_id);
        visitMessage.date = date;
        // A null site_id leaves site null instead of creating a Dimension with a null id.
        visitMessage.site = site_id == null ? null : new Dimension(site_id);
        visitMessage.timestamp = timestamp;
        visitMessage.createdTimestamp = created_timestamp;
        visitMessage.deleted = deleted;
        // When present, history_id must be a UUID string; UUID.fromString throws
        // IllegalArgumentException on anything else, which ends the save at this visit.
        visitMessage.historyId = history_id != null ? UUID.fromString(history_id) : null;
        // Every visit written from the payload is stamped synced, whatever state a matching local
        // row had.
        visitMessage.state = "synced";
        visitMessage.markedCompleted = marked_completed;
        return visitMessage;
    }

    @SneakyThrows
    public static void saveAll(List<SyncVisitWrite> syncVisitMessages, DatabaseOpenHelper h, MetaCache c) {
        // Entries are upserted in list order; a malformed history_id stops the loop at that entry.
        for (SyncVisitWrite syncVisitMessage : syncVisitMessages) {
            ChangeReasonLogs.visitDao.createOrUpdate(syncVisitMessage.createVisit());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncVisitWrite that = (SyncVisitWrite) o;
        // Every field is compared, flags with == and the rest with Objects.equals, so null matches
        // null; hashCode below uses the same nine fields.
        return deleted == that.deleted &&
                marked_completed == that.marked_completed &&
                Objects.equals(id, that.id) &&
                Objects.equals(scheduled_visit_id, that.scheduled_visit_id) &&
                Objects.equals(date, that.date) && Objects.equals(site_id, that.site_id) &&
                Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(created_timestamp, that.created_timestamp) &&
                Objects.equals(history_id, that.history_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scheduled_visit_id, date, site_id, timestamp, created_timestamp, deleted, history_id, marked_completed);
    }

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper h, MetaCache c) {
        Visit visitMessage = this.createVisit();
        ChangeReasonLogs.visitDao.createOrUpdate(visitMessage);
    }
}
