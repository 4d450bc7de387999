package com.belvania.fieldtrials.feedback;

import app.inappmessaging.storage.DeliveryDao;
import app.models.SyncState;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.sync.services.SyncService;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;

import kotlinx.datetime.Clock;
import org.koin.java.KoinJavaComponent;

import java.util.Collections;
import java.util.UUID;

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

            // New feedback is stored as a "draft" with the user's email and the creation time, in the
            // shared store's Feedback table: the selective sync sends it from there, and the v1 sync
            // sends the shared store's pending rows with the legacy store's.
            KoinJavaComponent.<DeliveryDao>get(DeliveryDao.class).replaceAll(Collections.singletonList(new app.models.FeedbackModel(
                    UUID.randomUUID().toString(), message, user.email, Clock.System.INSTANCE.now(), SyncState.DRAFT)));
        }, () -> {
            // This second callback starts a background sync after the create.
            LogUtils.i(TAG, "starting background sync after creating a feedback message");
            SyncService.startSync(FieldTrialsApplication.getInstance(), false, false);
        });
    }
}
