/*
 * Maps each sync state to its API string, and fromApiValue returns null when no string matches
 * exactly.
 */
package app.models

enum class SyncState(val apiValue: String) {
    DRAFT("draft"),
    COMMITTED("committed"),
    PREPARING_FOR_SYNC("preparing_for_sync"),
    SYNCED("synced");

    companion object {
        fun fromApiValue(value: String) = entries.firstOrNull { it.apiValue == value }
    }
}
