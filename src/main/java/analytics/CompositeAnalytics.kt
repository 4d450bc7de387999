/*
 * Sends every call to both trackers in list order, first the amplitude one and then the google
 * one. sendEvent wraps a task in start, end or failed events.
 */
package analytics

import android.content.Context
import io.sentry.Sentry

/**
 * CompositeAnalytics is an implementation of [AnalyticsEventSink] that allows tracking events to multiple
 * analytics services, such as Amplitude and Firebase Analytics, simultaneously.
 */
open class CompositeAnalytics(
    amplitude: AnalyticsTracker,
    googleAnalytics: AnalyticsTracker
) : AnalyticsEventSink {

    private val trackers: List<AnalyticsTracker> = listOf(amplitude, googleAnalytics)

    override fun setUserId(userId: String?) {
        trackers.forEach { it.setUserId(userId) }
    }

    override fun initialize(context: Context) {
        trackers.forEach { it.initialize(context) }
    }

    override fun trackEvent(event: AnalyticEvent) {
        trackers.forEach { it.trackEvent(event.name,event.params) }
    }

    override fun sendEvent(event: AnalyticEvent, task: ()->Any?): Any? {
        val timeStart = System.currentTimeMillis()
        // The start event goes out before the task runs. The + operator builds a new map, so
        // event.params itself is left unchanged.
        trackers.forEach { it.trackEvent(event.name+"_start", event.params + mapOf("task_state" to "start"))}
        val result: Any?

        try{
            result = task()

            // Wall-clock milliseconds covering the task and nothing after it. For example, a start
            // at 1000 and a finish at 1250 gives a time of 250.
            val timeOverall = System.currentTimeMillis() - timeStart
            trackers.forEach { it.trackEvent(event.name+"_end",event.params + mapOf(
                "time" to timeOverall,
                "task_state" to "end"
            ))}

        } catch (e: Exception){
            trackers.forEach { it.trackEvent(event.name+"_failed",event.params + mapOf(
                "task_state" to "failed",
                "reason" to e.message
            ))}
            Sentry.captureMessage(event.name+"_failed")
            // The failure is recorded on the trackers and in Sentry, then rethrown so the caller
            // still sees it.
            throw e
        }
        return result
    }

}
