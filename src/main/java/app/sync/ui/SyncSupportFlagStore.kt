/*
 * Stores one boolean in SharedPreferences under a fixed key, reading false until a value is
 * written.
 */
package app.sync.ui

import android.content.SharedPreferences
import androidx.core.content.edit

class SyncSupportFlagStore(
    private val preferences: SharedPreferences
) : SyncSupportFlags {

    private val flagKey = "sync_support_flag"

    override fun isSyncSupported(): Boolean = preferences.getBoolean(flagKey, false)

    override fun setSyncSupported(value: Boolean) {
        // The edit helper applies the change asynchronously by default.
        preferences.edit {
            putBoolean(flagKey, value)
        }
    }
}
