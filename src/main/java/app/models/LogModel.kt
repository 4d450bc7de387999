package app.models

/**
 * One log entry and the snapshot of the record it logs.
 */
interface LogModel {
    val log: LogEntry
    val data: Any
}
