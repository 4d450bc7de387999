package metrics

import android.content.Context

/**
 * Whether selective sync is on for the tenant last chosen. Kept in the "app_settings"
 * preferences under the key the app's settings used for it, so it survives restarts.
 */
class Analytics(context: Context) {

    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** False until a tenant's value has been saved. */
    fun get(): Boolean = prefs.getBoolean(KEY, false)

    fun save(enabled: Boolean) {
        prefs.edit().putBoolean(KEY, enabled).apply()
    }

    fun set(enabled: Boolean) = save(enabled)

    private companion object {
        const val KEY = "last_tenant_selective_sync_enabled"
    }
}
