/*
 * Base for recording sessions. It owns an event mapper sized by maxEvents and a scope on the main
 * dispatcher. recordEvent runs its work on a single-parallelism view of the worker dispatcher, so
 * recorded events are processed one at a time.
 */
package norlavo

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal abstract class RecordingSessionBase(
    maxEvents: Int,
    var onEvent: ((MutationEvent) -> Unit)?,
    var sessionCallback: DelegatingLogger?,
    mainDispatcher: MainCoroutineDispatcher,
    workerDispatcher: CoroutineDispatcher,
) : CoroutineScope {
    val eventProcessor = RrwebEventMapper(maxEvents)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its other children.
     */
    override val coroutineContext: CoroutineContext = mainDispatcher + SupervisorJob()
    val workerDispatcher = workerDispatcher.limitedParallelism(1)

    abstract fun start()

    abstract val name: String

    fun recordEvent(event: String) {
        launch(workerDispatcher, block = RecordEventCoroutine(this, event))
    }
}
