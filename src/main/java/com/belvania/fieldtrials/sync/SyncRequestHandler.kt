/*
 * Wraps a request handler so every call it executes is recorded in the tracker before it runs and
 * removed afterwards. This lets cancel abort all calls in flight at once.
 */
package com.belvania.fieldtrials.sync

import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface
import com.belvania.fieldtrials.sync.infrastructure.SyncRequestHandlerInterface
import com.belvania.fieldtrials.sync.infrastructure.TaskTracker
import app.network.ListeningResponseBody
import okhttp3.Call
import okhttp3.Request

open class SyncRequestHandler(
    private val tracker: TaskTracker<Call>,
    handlerCreator: (
        before: (Call) -> Unit,
        after: (Call) -> Unit
    ) -> RequestHandlerInterface,
) : SyncRequestHandlerInterface {
    override fun cancel() {
        val calls = tracker.tasks()
        // With RequestTracker, this list is the object that add and remove lock on, so no call can
        // be added or removed while the list is iterated and cleared.
        synchronized(calls) {
            calls.forEach { it.cancel() }
            tracker.clear()
        }
    }

    override fun executeRequest(
        request: Request,
        downloadProgressListener: ListeningResponseBody.Listener?,
        compressRequest: Boolean
    ) = handlerWithCallbacks.executeRequest(request, downloadProgressListener, compressRequest)

    private val handlerWithCallbacks = handlerCreator(
        { call -> tracker.addTask(call) },
        { call -> tracker.removeTask(call) },
    )
}
