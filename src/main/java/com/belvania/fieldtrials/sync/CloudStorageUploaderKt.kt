/*
 * Turns a WorkManager enqueue into a suspending call that returns the request's final WorkInfo.
 * The enqueue Operation's result future is awaited first, read directly when it is already done
 * and through a listener otherwise, so an enqueue failure is thrown before any work state is
 * observed.
 */
@file:JvmName("CloudStorageUploaderKt")

package com.belvania.fieldtrials.sync

import androidx.work.DirectExecutor
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Enqueues the request, waits for the enqueue to finish, then suspends until the work reaches a finished state.
suspend fun WorkManager.awaitWorkCompletion(workRequest: WorkRequest): WorkInfo  {
    val enqueuedWork = enqueue(workRequest)
    val listenableFuture = enqueuedWork.result

    if (listenableFuture.isDone) {
        try {
            listenableFuture.get()
        } catch (e: ExecutionException) {
            // ExecutionException is unwrapped so the caller sees the enqueue's own failure rather
            // than the wrapper.
            throw e.cause ?: e
        }
    } else {
        suspendCancellableCoroutine<Operation.State.SUCCESS> { cont ->
            listenableFuture.addListener(Runnable {
                try {
                    cont.resume(listenableFuture.get())
                } catch (e: Throwable) {
                    val cause = e.cause ?: e
                    if (e is CancellationException) {
                        // A cancelled future cancels the coroutine instead of resuming it with an
                        // error.
                        cont.cancel(cause)
                    } else {
                        cont.resumeWithException(cause)
                    }
                }
            }, DirectExecutor.INSTANCE)

            cont.invokeOnCancellation {
                // Passing false stops the wait on the enqueue without interrupting it.
                listenableFuture.cancel(false)
            }
        }
    }

    val flow = getWorkInfoByIdFlow(workRequest.id)

    // Suspends until the first finished state (SUCCEEDED, FAILED or CANCELLED) arrives; deciding
    // whether that counts as success is left to the caller.
    return flow.filter { it.state.isFinished }.first()
}
