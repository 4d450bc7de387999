package app.models

/**
 * A log row: its id, the id of the logged record, its version and its sync state.
 */
data class LogEntry(
    val id: String,
    val sourceId: String,
    val version: Int,
    val state: SyncState,
)
