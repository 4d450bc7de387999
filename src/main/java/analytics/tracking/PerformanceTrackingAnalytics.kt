/*
 * Times a tracked block or suspending block with a monotonic clock and, once it finishes, logs a
 * companion performance event through the analytics service that records whether it succeeded;
 * cancellation is rethrown without any event.
 */
package analytics.tracking

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource

class PerformanceTrackingAnalytics(
  private val analyticService: AnalyticsService,
) : AnalyticsTracker {

  private val clock: TimeSource = TimeSource.Monotonic

  private fun reportPerformance(event: AnalyticEvent, duration: Duration, success: Boolean) {
    // The event's params are copied before duration_ms and success are added, so the caller's
    // event is left unchanged; the new event's name gets a _perf suffix.
    val perfEvent = AnalyticEvent(
      name = "${event.name}_perf",
      params = event.params.toMutableMap().apply {
        this["duration_ms"] = duration.inWholeMilliseconds
        this["success"] = success
      },
    )
    analyticService.log(perfEvent)
  }

  override suspend fun <T> trackSuspend(event: AnalyticEvent, block: suspend () -> T): T {
    val mark = clock.markNow()
    return try {
      val result = block()
      reportPerformance(event, mark.elapsedNow(), true)
      result
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      reportPerformance(event, mark.elapsedNow(), false)
      throw e
    }
  }

  override fun <T> trackBlock(event: AnalyticEvent, block: () -> T): T {
    val mark = clock.markNow()
    return try {
      val result = block()
      reportPerformance(event, mark.elapsedNow(), true)
      result
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      reportPerformance(event, mark.elapsedNow(), false)
      throw e
    }
  }
}
