/*
 * Adapts AnalyticService calls onto an EvriVelAnalyticsInterface, logging each event as a
 * TaskEvent.
 */
package com.belvania.fieldtrials.analytics

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticEvent
import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService

class DefaultAnalyticService(private val analytics: EvriVelAnalyticsInterface) : AnalyticService {
    override fun log(event: AnalyticEvent) {
        // toMutableMap copies the params, so tagging event_type leaves the source map untouched.
        analytics.logEvent(AnalyticEvents.TaskEvent(event.name, event.params.toMutableMap()))
    }
}
