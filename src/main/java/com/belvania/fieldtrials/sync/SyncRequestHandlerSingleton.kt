/*
 * Provides one shared SyncRequestHandler whose calls go through a RequestHandler with a remote
 * config timeout and are tracked by a RequestTracker.
 */
package com.belvania.fieldtrials.sync

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.belvania.fieldtrials.sync.infrastructure.RequestHandlerInterface
import com.belvania.fieldtrials.sync.infrastructure.TaskTracker
import okhttp3.Call

class SyncRequestHandlerSingleton private constructor(
    tracker: TaskTracker<Call>,
    handlerCreator: (
        before: (Call) -> Unit,
        after: (Call) -> Unit
    ) -> RequestHandlerInterface,
) : SyncRequestHandler(tracker, handlerCreator) {
    companion object {
        /**
         * Read once when the companion initializes, so later remote config activations don't
         * change the timeout this handler uses.
         */
        private val timeout = FirebaseRemoteConfig.getInstance().getLong("v1_timeout_seconds")

        val instance = SyncRequestHandlerSingleton(
            tracker = RequestTracker(),
            handlerCreator = { beforeExecution, afterExecution ->
                RequestHandler(timeout, beforeExecution, afterExecution)
            }
        )
    }
}
