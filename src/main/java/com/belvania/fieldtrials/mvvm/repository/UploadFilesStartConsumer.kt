/*
 * On subscription to the upload stream, publishes the current sync state, or a default State, with
 * pendingUploads set to the number of upload calls and the other fields unchanged.
 */
package com.belvania.fieldtrials.mvvm.repository

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

private class UploadFilesStartConsumer<T>(
    private val repository: SyncRepository,
    private val calls: List<Completable>
) : Consumer<Disposable> {
    override fun accept(it: Disposable) {
        repository.syncStateSubject.onNext(
            (repository.syncStateSubject.value
                ?: SyncRepository.State()).copy(pendingUploads = calls.size)
        )
    }
}
