package store

import android.content.Context
import kotlinx.coroutines.flow.Flow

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
    override fun observe(): Flow<Long> = prefs.observeKey(KEY) { get() }

    private companion object {
        const val KEY = "sync_banner_dismissed_until"
    }
}
