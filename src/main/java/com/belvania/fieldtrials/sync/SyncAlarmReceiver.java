/*
 * Schedules a repeating alarm that broadcasts to this receiver and, on each delivery, starts a
 * background sync if allowed. scheduleSyncAlarm registers the PendingIntent with AlarmManager.
 * onReceive first checks the application's background-sync permission, then uses the injected
 * Analytics value's get() to choose between the selective sync controller and SyncService. Each
 * path skips when its own foreground sync screen is visible or no Firebase user is signed in, and
 * records the sync with SyncOldUploadModel after starting it.
 */
package com.belvania.fieldtrials.sync;

import metrics.Analytics;

import selective.SelectiveSyncController;

import kotlin.Lazy;

import app.messages.android.Logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity;
import com.belvania.fieldtrials.synccheck.SyncOldUploadModel;
import com.belvania.fieldtrials.sync.services.SyncService;

import com.google.firebase.auth.FirebaseAuth;

import org.koin.java.KoinJavaComponent;

public class SyncAlarmReceiver extends BroadcastReceiver {
    /**
     * Resolved from Koin on the first getValue call, so the controller is looked up only when the
     * selective path runs.
     */
    private final Lazy selectiveSyncLazy = KoinJavaComponent.inject(SelectiveSyncController.class);
    /**
     * Its get() result picks which sync path onReceive takes.
     */
    private final Lazy backgroundSyncFlagLazy = KoinJavaComponent.inject(Analytics.class);

    public static void scheduleSyncAlarm(Context context) {
        // Request code 0 with the same explicit intent gives a matching PendingIntent on every
        // call, so AlarmManager replaces an earlier alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, SyncAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // 5 * 60 * 1000 = 300000 ms, five minutes; with inexact repeating the system may shift
        // delivery, and RTC does not wake a sleeping device for it.
        long intervalMillis = 5L * 60L * 1000;
        alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis(),
                intervalMillis,
                pi
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!FieldTrialsApplication.isBackgroundSyncAllowed(context)) {
            return;
        }

        if(((Analytics) backgroundSyncFlagLazy.getValue()).get()) {
            // The selective path checks the selective screen's own visibility flag, while the
            // other branch checks SyncService.foregroundSyncVisible.
            if(SyncSelectiveActivity.Companion.isSyncScreenActive()) {
                Logger.info("SyncAlarmReceiver",
                        "skipping background selective sync, foreground sync visible");
                return;
            }

            var auth = FirebaseAuth.getInstance();
            var currentUser = auth.getCurrentUser();
            // With no signed-in user nothing is started and justSynced is not recorded.
            if (currentUser == null) {
                return;
            }
            Logger.info("SyncAlarmReceiver","starting background selective sync");
            ((SelectiveSyncController) selectiveSyncLazy.getValue()).startSync(true,
                    false);

            SyncOldUploadModel.getInstance().justSynced();
        } else {
            if (SyncService.foregroundSyncVisible) {
                Logger.info("SyncAlarmReceiver", "skipping background sync, foreground sync visible");
                return;
            }

            var auth = FirebaseAuth.getInstance();
            var currentUser = auth.getCurrentUser();
            if (currentUser == null) {
                return;
            }

            Logger.info("SyncAlarmReceiver", "starting background sync");
            SyncService.startSync(context, false, false);

            // startService only queues the intent, so justSynced records the start request rather
            // than a finished sync.
            SyncOldUploadModel.getInstance().justSynced();
        }
    }
}
