package app.sync.core

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.await
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/** Enqueues the request, waits for it to be accepted, then suspends until the work reaches a finished state. */
suspend fun WorkManager.enqueueAndAwait(request: WorkRequest): WorkInfo {
    enqueue(request).result.await()
    // Failed and cancelled work also count as finished, so check the returned state for success.
    return getWorkInfoByIdFlow(request.id).filter { it.state.isFinished }.first()
}
