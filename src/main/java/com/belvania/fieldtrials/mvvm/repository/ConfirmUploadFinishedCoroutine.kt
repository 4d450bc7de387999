/*
 * Reports to the backend how many files were uploaded, then ends a completable emitter: completion
 * when the API call returns, or the error it throws otherwise.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadFinishedRequest
import io.reactivex.rxjava3.core.CompletableEmitter

private class ConfirmUploadFinishedCoroutine(
    private val repository: SyncRepository,
    private val filesCount: Int,
    private val emitter: CompletableEmitter
) {

    fun run() {
        val baseRequest = repository.baseRequestProvider.request
        val request = ConfirmFileUploadFinishedRequest(baseRequest.device, baseRequest.appVersion, filesCount)
        // Catching Throwable means every failure ends up in onError.
        try {
            repository.api.confirmFileUploadFinished(request)
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }
}
