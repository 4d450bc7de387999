/*
 * On subscription to the trial sync, publishes a new sync state. The state carries the
 * start-of-trial-sync message, a progress of -1, the number of trial calls as totalTrials, and
 * empty selected and completed lists.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.belvania.fieldtrials.R
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

private class SyncTrialDataStartConsumer<T>(
    private val repository: SyncRepository,
    private val calls: List<Completable>
) :
    Consumer<Disposable> {
    override fun accept(it: Disposable) {
        // Falls back to a default State when the subject holds no value yet; fields that are not
        // named are kept.
        val state = (repository.syncStateSubject.value ?: SyncRepository.State()).copy(
            message = repository.resourceProvider.getString(R.string.sel_sync_step_start_trial_sync),
            progress = -1,
            totalTrials = calls.size,
            selectedTrials = emptyList(),
            completedTrials = emptyList()
        )
        repository.syncStateSubject.onNext(state)
    }
}
