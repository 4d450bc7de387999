/*
 * Adds the last tenant slug under tenant to each event, changing the event object itself, before
 * passing it to the wrapped sink. All other calls are delegated unchanged.
 */
package analytics

import app.media.Settings

class TenantAnalytics(
    private val baseAnalytics : AnalyticsEventSink,
    private val settings : Settings
) : AnalyticsEventSink by baseAnalytics {
    override fun trackEvent(event: AnalyticEvent) {
        event.addParameter("tenant" to settings.lastTenantSlug)
        baseAnalytics.trackEvent(event)
    }

    override fun sendEvent(event: AnalyticEvent, task: () -> Any?): Any? {
        event.addParameter("tenant" to settings.lastTenantSlug)
        return baseAnalytics.sendEvent(event, task )
    }
}
