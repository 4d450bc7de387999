/*
 * Wraps each locally prepared feedback entry in a sync payload carrying its id, message, user
 * email and creation time.
 */
package com.belvania.fieldtrials.sync.api.data;

import app.sync.core.SyncStates;

import app.messages.android.ChangeReasonLogs;

import com.google.common.collect.Lists;
import com.google.common.collect.ImmutableList;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.belvania.fieldtrials.backend.db.models.Feedback;

import java.util.Objects;

import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public class SyncWriteFeedback {

    public String id;
    public String message;
    public String user_email;
    /**
     * Jackson writes this as a string in UTC with milliseconds and a literal Z, whatever the
     * device's time zone.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
    public Date created_timestamp;

    public SyncWriteFeedback(Feedback feedback) {
        // feedback.id must be non-null, since its toString form is sent.
        this.id = feedback.id.toString();
        this.message = feedback.message;
        this.user_email = feedback.userEmail;
        this.created_timestamp = feedback.createdTimestamp;
    }

    /**
     * SneakyThrows lets the query's checked exception escape without being declared. copyOf forces
     * the lazy transform view once, so each feedback is converted a single time and the returned
     * list cannot be modified.
     */
    @SneakyThrows
    public static List<SyncWriteFeedback> fetch() {
        return ImmutableList.copyOf(Lists.transform(
            SyncStates.queryPreparing(ChangeReasonLogs.feedbackDao),
            SyncWriteFeedback::new
        ));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncWriteFeedback that = (SyncWriteFeedback) o;
        return Objects.equals(id, that.id) && Objects.equals(message, that.message) && Objects.equals(user_email, that.user_email) && Objects.equals(created_timestamp, that.created_timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, message, user_email, created_timestamp);
    }
}
