/*
 * Decorator that stamps each logged event and task with the current tenant slug under "tenant",
 * then delegates to the wrapped analytics; initialize and user ids pass through unchanged.
 */
package com.belvania.fieldtrials.analytics

import android.content.Context
import app.media.Settings

class LoggingTenantAnalytics(
    private val baseAnalytics: EvriVelAnalyticsInterface,
    private val settings: Settings
) : EvriVelAnalyticsInterface {

    override fun initialize(context: Context) {
        baseAnalytics.initialize(context)
    }

    override fun setUserId(userId: String?) {
        //Not send tenant to setUserId
        baseAnalytics.setUserId(userId)
    }

    override fun logEvent(event: AnalyticEvents) {
        // appendParam mutates the event itself, so a reused event object keeps the tenant until
        // the next call replaces it.
        event.appendParam("tenant" to settings.lastTenantSlug)
        baseAnalytics.logEvent(event)
    }

    override fun <T> logTask(event: AnalyticEvents, task: () -> T): T {
        event.appendParam("tenant" to settings.lastTenantSlug)
        return baseAnalytics.logTask(event, task)
    }
}
