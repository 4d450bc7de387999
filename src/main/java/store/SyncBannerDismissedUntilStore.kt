package store

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The time (epoch millis) until which the trial-changes sync banner stays dismissed, as
 * SyncFiltersViewModel.dismissSyncBanner saves it and SelectiveSyncViewModel reads it. Kept in the
 * "app_settings" preferences beside the selective-sync flag; 0 (never dismissed) until saved.
 */
class SyncBannerDismissedUntilStore(context: Context) : FilterStore<Long> {

    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    override fun get(): Long = prefs.getLong(KEY, 0L)

    override fun set(value: Long) {
        prefs.edit().putLong(KEY, value).apply()
    }

    override fun update(transform: (Long) -> Long) = set(transform(get()))

    /** Emits the current value, then the value after each save of it. */
    override fun observe(): Flow<Long> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == KEY) trySend(get())
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(get())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    private companion object {
        const val KEY = "sync_banner_dismissed_until"
    }
}
