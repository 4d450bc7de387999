/*
 * Sends a sync issue to two sinks: an analytics error event carrying the issue and the request
 * serialized by Jackson to a JSON string, and a Sentry message at error level.
 */
package app.sync.ui

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import com.fasterxml.jackson.databind.ObjectMapper
import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest
import io.sentry.Sentry
import io.sentry.SentryLevel

class UnexpectedSyncFailureReporter(
    private val analytics: AnalyticsEventSink,
) : SyncIssueReporter {

    private val eventName = "unexpected_sync_failure"
    override fun reportIssue(userInfo: BaseSyncRequest, issue: String) {
        val mappedInfo = mutableMapOf<String, Any?>(
            "userInfo" to ObjectMapper().writer().writeValueAsString(userInfo),
            "issue" to issue
        )
        // A serialization failure throws before either sink is called.
        analytics.trackEvent(AnalyticEvent.ErrorEvent(eventName, mappedInfo))
        Sentry.captureMessage("sync error: $issue", SentryLevel.ERROR)
    }
}
