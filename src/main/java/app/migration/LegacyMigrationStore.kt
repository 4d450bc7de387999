package app.migration

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import migration.MigrationPhase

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

    /** The stored migration phase (fallback: NOT_STARTED). */
    public var phase: MigrationPhase get() = runCatching {
        // A stored name that matches no constant makes enumValueOf throw; runCatching turns that
        // into NOT_STARTED.
        enumValueOf<MigrationPhase>(prefs.getString(
            "phase",
            MigrationPhase.NOT_STARTED.name
        )!!)
    }.getOrDefault(MigrationPhase.NOT_STARTED)

    /** Stores the migration phase. */
    set(value) {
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
