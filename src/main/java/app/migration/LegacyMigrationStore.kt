package app.migration

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Lightweight persistent store for tracking migration state.
 * Uses SharedPreferences.
 */
public class LegacyMigrationStore(
    context: Context
) {
    private val preferenceName: String = "legacy_to_shared_migration"
    private val prefs: SharedPreferences = context.getSharedPreferences(
        preferenceName,
        Context.MODE_PRIVATE
    )

    /** Returns the stored migration phase (fallback: NOT_STARTED). */
    public fun getPhase(): AuthUiBridge = runCatching {
        // A stored name that matches no constant makes enumValueOf throw; runCatching turns that
        // into NOT_STARTED.
        enumValueOf<AuthUiBridge>(prefs.getString(
            "phase",
            AuthUiBridge.NOT_STARTED.name
        )!!)
    }.getOrDefault(AuthUiBridge.NOT_STARTED)

    /** Stores the migration phase. */
    public fun setPhase(value: AuthUiBridge) {
        // edit applies asynchronously because commit defaults to false, though reads in this
        // process see the new value at once.
        prefs.edit {
            putString(
                "phase",
                value.name
            )
        }
    }
}
