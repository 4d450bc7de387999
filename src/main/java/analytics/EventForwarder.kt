/*
 * Forwards each logged tracking event to the sink as a TaskEvent built on a copy of its
 * parameters.
 */
package analytics

import analytics.AnalyticEvent.TaskEvent
import analytics.tracking.AnalyticEvent
import analytics.tracking.AnalyticsService

class EventForwarder(private val analytics: AnalyticsEventSink) : AnalyticsService {
    override fun log(event: AnalyticEvent) {
        analytics.trackEvent(TaskEvent(event.name, event.params.toMutableMap()))
    }
}
