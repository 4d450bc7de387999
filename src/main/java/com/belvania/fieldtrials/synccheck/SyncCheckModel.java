/*
 * Decides when to show a sync warning and stores that decision as a date in preferences under the
 * delegate's key, read back at construction. While any listener is subscribed, one background
 * thread runs check every 30 seconds. The delegate's verdict goes through save, which applies it
 * on the main thread. A null date means no warning; a set date means the warning shows once that
 * time is reached.
 */
package com.belvania.fieldtrials.synccheck;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import app.media.PreferenceSettings;

import metrics.Analytics;

import org.koin.java.KoinJavaComponent;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SyncCheckModel {
    private final SyncCheckModelDelegate delegate;

    public interface SyncCheckModelListener {
        void onSyncCheckChanged();
    }

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null only while the periodic check is scheduled, so subscribe and unsubscribe start and
     * stop it once.
     */
    private ScheduledFuture<?> executorFuture;
    private final Set<SyncCheckModelListener> listeners = new HashSet<>();
    private Date warnAfter;

    interface SyncCheckModelDelegate {
        /** key prefix for persistent settings */
        String getSettingsKeys();

        /** We check whether we should warn the user and then invoke the setWarn consumer. This will be called on a background thread. */
        void check(Consumer<Boolean> setWarn);
    }

    SyncCheckModel(SyncCheckModelDelegate delegate) {
        this.delegate = delegate;
        this.warnAfter = PreferenceSettings.getInstance().getDateForKey(delegate.getSettingsKeys());
    }

    public boolean shouldShowWarning() {
        // True only when the injected Analytics value is false, a date is stored and the current
        // time has reached it.
        return !KoinJavaComponent.<Analytics>get(Analytics.class).get() &&
               this.warnAfter != null &&
               (new Date().getTime() >= this.warnAfter.getTime());
    }

    public void hideFor24Hours() {
        // Only snoozes a warning that is showing now; 86400000 ms is 24 × 60 × 60 × 1000.
        if (this.shouldShowWarning()) {
            // 24 hours from now
            this.save(new Date(new Date().getTime() + 86400000));
        }
    }

    public void justSynced() {
        this.save(null);
    }

    // listeners

    public void subscribe(SyncCheckModelListener listener) {
        this.listeners.add(listener);
        // Only the first subscriber starts the schedule, with no initial delay; later ones share
        // it. Adding a listener twice has no effect, since listeners is a set.
        if (this.listeners.size() > 0 && this.executorFuture == null) {
            this.executorFuture = this.executor.scheduleAtFixedRate(this::check, 0, 30, TimeUnit.SECONDS);
        }
    }

    public void unsubscribe(SyncCheckModelListener listener) {
        this.listeners.remove(listener);
        if (this.listeners.size() == 0 && this.executorFuture != null) {
            this.executorFuture.cancel(false);
            this.executorFuture = null;
        }
    }

    // private

    private void save(Date newV) {
        // The field update, the stored preference and each listener callback all run on the main
        // looper, even when save is called from the background check.
        new Handler(Looper.getMainLooper()).post(() -> {
            this.warnAfter = newV;
            PreferenceSettings.getInstance().setDateForKey(this.delegate.getSettingsKeys(), this.warnAfter);
            for (SyncCheckModelListener listener : this.listeners) {
                listener.onSyncCheckChanged();
            }
        });
    }

    private void check() {
        // once we decide to show it after sync, we show it after sync until sync
        if (this.warnAfter != null) {
            return;
        }

        // True sets the warn date to now, so shouldShowWarning is true at once; false clears it.
        this.delegate.check(warn -> save(warn ? new Date() : null));
    }
}
