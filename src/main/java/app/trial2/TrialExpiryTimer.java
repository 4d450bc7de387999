/*
 * Keeps a trial expiry date saved in PreferenceSettings under the flag source's key and notifies
 * listeners on each change. The first listener starts a 30-second background poll. While no date
 * is stored, each poll fetches the flag, and a true flag stores the current time. Every store is
 * posted to the main looper. isExpired needs both a reached date and a false Analytics value.
 */
package app.trial2;

import androidx.core.util.Consumer;

import metrics.Analytics;

import org.koin.java.KoinJavaComponent;
import app.media.PreferenceSettings;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrialExpiryTimer {

    public interface ExpiryListener {

        void onExpired();
    }

    interface FlagSource {

        void fetchFlag(Consumer consumer);

        String getKey();
    }

    private Date expiryDate;
    private final FlagSource source;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Set<ExpiryListener> listeners = new HashSet<>();
    private final Analytics flagStore =
            (Analytics) KoinJavaComponent.inject(Analytics.class).getValue();
    private ScheduledFuture timerFuture;

    TrialExpiryTimer(FlagSource flagSource) {
        this.source = flagSource;
        // Restores any saved date, so an instance that already has a stored expiry never fetches
        // the flag.
        this.expiryDate = PreferenceSettings.getInstance().getDateForKey(source.getKey());
    }

    // Polled periodically; asks the source only while no date is stored
    private void refresh() {
        if (expiryDate != null) return;
        source.fetchFlag(flag -> updateFromFlag((Boolean) flag));
    }

    private void updateFromFlag(Boolean isTrialUser) {
        postExpiry(isTrialUser ? new Date() : null);
    }

    private void storeExpiry(Date newExpiry) {
        this.expiryDate = newExpiry;
        PreferenceSettings.getInstance().setDateForKey(source.getKey(), expiryDate);
        // Fires on every store, including a clear to null, and not only on a real expiry.
        for (ExpiryListener listener : listeners) {
            listener.onExpired();
        }
    }

    private void postExpiry(Date newExpiry) {
        new Handler(Looper.getMainLooper()).post(() -> storeExpiry(newExpiry));
    }

    public void extendExpiry() {
        if (isExpired()) {
            // Moves the expiry one day (86,400,000 ms) past now, and does so only from an expired
            // state.
            postExpiry(new Date(new Date().getTime() + (24L * 60L * 60L * 1000L)));
        }
    }

    public void clearExpiry() {
        postExpiry(null);
    }

    public boolean isExpired() {
        boolean localExpiry =
                expiryDate != null && new Date().getTime() >= expiryDate.getTime();
        return !(Boolean) flagStore.get() && localExpiry;
    }

    public void addListener(ExpiryListener listener) {
        listeners.add(listener);
        // Polling starts once, with zero initial delay, so the first refresh runs right away.
        if (listeners.size() > 0 && timerFuture == null) {
            timerFuture =
                    executor.scheduleAtFixedRate(
                            () -> refresh(), 0, 30, TimeUnit.SECONDS);
        }
    }

    public void removeListener(ExpiryListener listener) {
        listeners.remove(listener);
        // Once the last listener leaves, this cancels the poll without interrupting a refresh that
        // is already running.
        if (listeners.size() == 0 && timerFuture != null) {
            timerFuture.cancel(false);
            timerFuture = null;
        }
    }
}
