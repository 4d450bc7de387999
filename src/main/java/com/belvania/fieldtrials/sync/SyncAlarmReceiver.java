package com.belvania.fieldtrials.sync;

import prefs.SyncFlag;

import selective.SelectiveSyncController;

import Kc.o_2;

import logging.Logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity;
import com.belvania.fieldtrials.sync.services.SyncService;

import session.SessionManager;

import syncdata.SyncNotifier;

public class SyncAlarmReceiver extends BroadcastReceiver {
    private final o_2 selectiveSyncLazy = Kf.a_2.c(SelectiveSyncController.class);
    private final o_2 backgroundSyncFlagLazy = Kf.a_2.c(SyncFlag.class);

    public static void scheduleSyncAlarm(Context context) {
        // Request code 0 and the same explicit Intent give the same PendingIntent on every call,
        // so AlarmManager replaces the existing alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, SyncAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // 5 * 60 * 1000 = 300000 ms, which is five minutes. The repeat is inexact, so the system
        // may shift or batch deliveries.
        long intervalMillis = 5L * 60L * 1000;
        // RTC does not wake the device, so alarms that fall due while it sleeps are delivered on
        // the next wake. The first one is due immediately.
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

        // The flag picks selective sync or full SyncService sync. Each path has its own
        // foreground-visibility check.
        if((Boolean) ((SyncFlag) backgroundSyncFlagLazy.getValue()).get()) {
            if(SyncSelectiveActivity.Companion.isSyncScreenActive()) {
                Logger.info("SyncAlarmReceiver",
                        "skipping background selective sync, foreground sync visible");
                return;
            }

            var tars = SessionManager.getInstance();
            var tarsession = tars.getCurrentSession();
            // With no current session there is nothing to sync. The notifier is not told in this
            // case.
            if (tarsession == null) {
                return;
            }
            Logger.info("SyncAlarmReceiver","starting background selective sync");
            ((SelectiveSyncController) selectiveSyncLazy.getValue()).startSync(true,
                    false);

            // Sent only after a sync has actually been started.
            SyncNotifier.getInstance().onBackgroundSyncStarted();
        } else {
            if (SyncService.foregroundSyncVisible) {
                Logger.info("SyncAlarmReceiver", "skipping background sync, foreground sync visible");
                return;
            }

            var tars = SessionManager.getInstance();
            var tarsession = tars.getCurrentSession();
            if (tarsession == null) {
                return;
            }

            Logger.info("SyncAlarmReceiver", "starting background sync");
            SyncService.startSync(context, false, false);

            SyncNotifier.getInstance().onBackgroundSyncStarted();
        }
    }
}
