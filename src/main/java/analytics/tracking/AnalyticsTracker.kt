package analytics.tracking

/** Measures a block of work and reports it as the given event. The block's result is returned. */
interface AnalyticsTracker {
    suspend fun <T> trackSuspend(event: AnalyticEvent, block: suspend () -> T): T

    fun <T> trackBlock(event: AnalyticEvent, block: () -> T): T
}
