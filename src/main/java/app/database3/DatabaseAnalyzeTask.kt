package app.database3

/** Refreshes the database's query-planner statistics (SQLite ANALYZE), e.g. after a large sync. */
interface DatabaseAnalyzeTask {
    fun analyze()

    /** The sync (app/sync10 DataSyncer) calls run(); it does the same as [analyze]. */
    fun run() = analyze()
}
