/*
 * Turns a sync failure into an analytics error event: the request object is serialised to JSON
 * with Jackson and logged with the issue text under a fixed event name.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.sync

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest

class EvriVelSyncIssueReported(private val analytics: EvriVelAnalyticsInterface) :
    SyncIssueReporter {

    private val eventName = "unexpected_sync_failure"

    @Throws(JsonProcessingException::class)
    override fun report(userInfo: BaseSyncRequest, issue: String) {
        val mapper = ObjectMapper()
        // A serialisation failure throws JsonProcessingException here, before any event is logged.
        val jsonString = mapper.writer().writeValueAsString(userInfo)
        val eventData: MutableMap<String, String> = mutableMapOf(
            Pair("userInfo", jsonString),
            Pair("issue", issue)
        )

        val event = AnalyticEvents.ErrorEvent(eventName, eventData)
        analytics.logEvent(event)
    }

}
