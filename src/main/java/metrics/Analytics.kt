package metrics

import android.content.Context
import kotlinx.coroutines.flow.Flow
import store.FilterStore
import store.observeKey

/**
 * Whether selective sync is on for the tenant last chosen. Kept in the "app_settings"
 * preferences under the key the app's settings used for it, so it survives restarts.
 */
class Analytics(context: Context) : FilterStore<Boolean> {

    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** False until a tenant's value has been saved. */
    override fun get(): Boolean = prefs.getBoolean(KEY, false)

    fun save(enabled: Boolean) {
        prefs.edit().putBoolean(KEY, enabled).apply()
    }

    override fun set(value: Boolean) = save(value)

    override fun update(transform: (Boolean) -> Boolean) = save(transform(get()))

    /** Emits the current value, then the value after each save of it. */
    override fun observe(): Flow<Boolean> = prefs.observeKey(KEY) { get() }

    private companion object {
        const val KEY = "last_tenant_selective_sync_enabled"
    }
}
