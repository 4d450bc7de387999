package app.migration

import analytics.AnalyticsEventSink
import app.core.AnalyticsSink

/**
 * [AnalyticsSink] implementation that holds an [AnalyticsEventSink].
 */
public class AnalyticsTracker(
    private val analytics: AnalyticsEventSink
) : AnalyticsSink
