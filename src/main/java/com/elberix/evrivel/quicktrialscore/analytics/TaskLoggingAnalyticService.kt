/*
 * Wraps another AnalyticService and passes events straight through, and adds logTask, which
 * brackets a closure with start and end events.
 */
package com.elberix.evrivel.quicktrialscore.analytics

import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

@OptIn(ExperimentalTime::class)
class TaskLoggingAnalyticService(private val analyticService: AnalyticService) : AnalyticService {

    override fun log(event: AnalyticEvent) {
        analyticService.log(event)
    }

    fun <T> logTask(event: AnalyticEvent, closure: () -> T): T {
        val params = event.params.toMutableMap()
        log(AnalyticEvent(name = event.name + "_start", params))
        val startTimeMark = TimeSource.Monotonic.markNow()
        // If closure throws, the exception propagates and no _end event is logged.
        val closureResult = closure()
        val duration = startTimeMark.elapsedNow()

        val endEventName = event.name + "_end"
        // Truncated to whole seconds, so a 1.9 s task logs 1; a time param already in the original
        // event is overwritten.
        params["time"] = duration.inWholeSeconds
        log(AnalyticEvent(name = endEventName, params))
        return closureResult
    }
}
