/*
 * Converts local visits into sync payloads. fetch takes the rows SyncStates.queryPreparing returns
 * from the given DAO and maps each one through a caller-supplied factory that ends in the
 * protected constructor. Unlike extras and facts, no dataset or user refresh runs first. The
 * constructor dereferences only scheduledVisit; site and historyId may be null.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.SyncStates;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.belvania.fieldtrials.backend.db.models.Visit;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;

import java.util.function.Function;

import lombok.SneakyThrows;

public class BaseSyncVisit<T extends Visit> {
    public String id;
    public String scheduled_visit_id;
    /**
     * A date without time, and with no timezone attribute, so Jackson's configured default zone
     * (UTC unless changed) decides the calendar day written.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    public Date date;
    public String site_id;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    public Date timestamp;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    public Date created_timestamp;
    public boolean deleted;
    public String history_id;
    public boolean marked_completed;

    /**
     * visit.scheduledVisit must be non-null, because its id is read without a check.
     */
    protected BaseSyncVisit(T visit) {
        this.id = visit.id;
        this.scheduled_visit_id = visit.scheduledVisit.id;
        this.date = visit.date;
        this.site_id = visit.site == null ? null : visit.site.id;
        this.timestamp = visit.timestamp;
        this.created_timestamp = visit.createdTimestamp;
        this.deleted = visit.deleted;
        this.history_id = visit.historyId == null ? null : visit.historyId.toString();
        this.marked_completed = visit.markedCompleted;
    }

    @SneakyThrows
    protected static <T extends Visit, TS extends BaseSyncVisit<T>> List<TS> fetch(BaseDao dao, Function<T, TS> p) {
        List<T> visits = SyncStates.queryPreparing(dao);
        List<TS> syncVisits = new ArrayList<>(visits.size());
        for (T visit : visits) {
            syncVisits.add(p.apply(visit));
        }

        return syncVisits;
    }

    /**
     * Covers all nine serialized fields, and hashCode uses the same set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseSyncVisit<?> that = (BaseSyncVisit<?>) o;
        return deleted == that.deleted && marked_completed == that.marked_completed && Objects.equals(id, that.id) && Objects.equals(scheduled_visit_id, that.scheduled_visit_id) && Objects.equals(date, that.date) && Objects.equals(site_id, that.site_id) && Objects.equals(timestamp, that.timestamp) && Objects.equals(created_timestamp, that.created_timestamp) && Objects.equals(history_id, that.history_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scheduled_visit_id, date, site_id, timestamp, created_timestamp, deleted, history_id, marked_completed);
    }
}
