/*
 * Combines three reporters behind one object. Logged events go to the analytics service, and
 * tracked blocks run inside the performance tracker. Any failure thrown from a tracked block is
 * sent to the error reporter with the event name before it is rethrown. Members not overridden
 * here fall through Kotlin delegation to analyticService or errorReporter.
 */
package analytics.tracking

import java.util.concurrent.CancellationException

class CompositeReporter(
    private val analyticService: AnalyticsService,
    private val performanceReporter: AnalyticsTracker,
    private val errorReporter: ContextReporter
) : Logger,
    AnalyticsService by analyticService,
    ContextReporter by errorReporter {

    override suspend fun <T> trackSuspend(
        event: AnalyticEvent,
        block: suspend () -> T
    ): T =
        performanceReporter.trackSuspend(event) {
            // Cancellation is caught first and rethrown untouched so coroutine cancellation is
            // never reported as an error. Without that clause, the Throwable clause would catch
            // it.
            try {
                block()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                recordError(throwable, event)
                throw throwable
            }
        }

    override fun <T> trackBlock(event: AnalyticEvent, block: () -> T): T {
        return performanceReporter.trackBlock(event) {
            runAndReport(block, event)
        }
    }

    override fun log(event: AnalyticEvent) {
        analyticService.log(event)
    }

    /**
     * Blocking counterpart of the try/catch in trackSuspend, with the same rule for cancellation.
     */
    private fun <T> runAndReport(block: () -> T, event: AnalyticEvent): T {
        try {
            return block()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            recordError(throwable, event)
            throw throwable
        }
    }

    override fun logError(throwable: Throwable, context: Map<String, Any?>) {
        errorReporter.logError(throwable, context)
    }

    /**
     * The context holds only the event name, for example event = sync_error.
     */
    private fun recordError(error: Throwable, event: AnalyticEvent) {
        errorReporter.logError(
            throwable = error,
            context = mapOf(
                "event" to event.name
            )
        )
    }
}
