/*
 * Creates a new single-thread scheduled executor on every invocation, so each call yields a
 * separate thread.
 */
package norlavo

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object SchedulerFactory : Function0<ScheduledExecutorService> {
    override fun invoke(): ScheduledExecutorService {
        return Executors.newSingleThreadScheduledExecutor()
    }
}
