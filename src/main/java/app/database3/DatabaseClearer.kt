package app.database3

/** Empties the app's tables, on log-out or tenant change. */
interface DatabaseClearer {
    /** keepUnits leaves the unit table as it is (a tenant change keeps it). */
    fun clearAll(keepUnits: Boolean)
}
