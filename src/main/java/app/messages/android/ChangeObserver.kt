package app.messages.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collects a flow of changes in a scope and hands each change to a callback until the returned
 * job is cancelled (ObservationPresenter follows the changed cells this way).
 */
object ChangeObserver {
    @JvmStatic
    fun <T> observe(changes: kotlinx.coroutines.flow.Flow<T>, scope: CoroutineScope, onChange: (T) -> Unit): PendingJob =
        PendingJob(scope.launch { changes.collect { onChange(it) } })
}

/** A running observation; cancel() stops it. */
class PendingJob(private val job: Job) {
    fun cancel() = job.cancel()
}
