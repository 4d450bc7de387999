package app.sync.core

import app.network.ListeningResponseBody
import app.sync.contract.CallTracker
import app.sync.contract.RequestExecutor
import com.belvania.fieldtrials.sync.exceptions.NetworkException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * A [RequestExecutor] that reports each call to [tracker] when it starts and
 * when it finishes.
 *
 * The actual executor is built once by [handlerCreator], which receives the
 * start and finish callbacks.
 */
abstract class TrackedRequestHandler(
    private val tracker: CallTracker<Call>,
    handlerCreator: ((Call) -> Unit, (Call) -> Unit) -> RequestExecutor
) : RequestExecutor {

    /**
     * handlerCreator runs once, while this object is being constructed; the two callbacks reach
     * tracker only when the delegate invokes them.
     */
    private val delegate: RequestExecutor = handlerCreator(
        { call -> notifyStarted(call) },
        { call -> notifyFinished(call) }
    )

    @Throws(NetworkException::class)
    override fun execute(
        request: Request,
        listener: ListeningResponseBody.Listener?,
        enableGzip: Boolean
    ): Response {
        // No tracking happens here; start and finish are reported only through the callbacks the
        // delegate was given.
        return delegate.execute(request, listener, enableGzip)
    }

    private fun notifyStarted(call: Call) {
        tracker.onStarted(call)
    }

    private fun notifyFinished(call: Call) {
        tracker.onCompleted(call)
    }
}
