package com.belvania.fieldtrials.feedback;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.Feedback;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.sync.services.SyncService;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;

import java.util.Date;

/**
 * Holds the feedback text being typed and turns it into a stored feedback record.
 */
public class FeedbackModel {
    private static final String TAG = "FeedbackModel";

    public String message = "";

    public void save() {
        // Blank or whitespace-only text returns before any database work, so no empty feedback is
        // stored and no sync starts.
        if (message.trim().equals("")) return;
        Dao.feedback.runThrowing(() -> {
            User user = FieldTrialsApplication.getCurrentUser();
            // With no current user, nothing is created.
            if (user == null) return;

            // New feedback is stored as a "draft" with the user's email and the creation time.
            Feedback feedback = new Feedback();
            feedback.message = message;
            feedback.state = "draft";
            feedback.userEmail = user.email;
            feedback.createdTimestamp = new Date();
            Dao.feedback.create(feedback);
        }, () -> {
            // This second callback starts a background sync after the create.
            LogUtils.i(TAG, "starting background sync after creating a feedback message");
            SyncService.startSync(FieldTrialsApplication.getInstance(), false, false);
        });
    }
}
