package analytics.tracking

/**
 * Sends a caught error to crash reporting, with context entries that belong to that one report.
 */
interface ContextReporter {
    fun captureException(throwable: Throwable, context: Map<String, Any?>)
}
