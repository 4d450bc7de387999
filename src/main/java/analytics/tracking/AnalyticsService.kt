package analytics.tracking

/** Sink for analytics events. */
interface AnalyticsService {
    fun log(event: AnalyticEvent)
}
