package app.models

/**
 * Unlike a trial's version, this version is a non-null Int.
 */
data class LogModel(val id: String, val sourceId: String, val version: Int, val state: SyncState)
