package app.sync.core

import api.ApiClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the sync [api] and a process-lived [scope].
 */
class SyncCoordinator(
    private val api: ApiClient,
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Runs on [dispatcher] under a SupervisorJob, so one failed child does not
     * cancel the scope.
     */
    private val scope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())

    companion object
}
