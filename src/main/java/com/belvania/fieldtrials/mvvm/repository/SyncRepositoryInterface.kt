/*
 * Sync contract: startSync and cancelSync drive a run whose latest State sits in a
 * BehaviorSubject.
 */
package com.belvania.fieldtrials.mvvm.repository

import io.reactivex.rxjava3.subjects.BehaviorSubject

interface SyncRepositoryInterface {
    val syncStateSubject: BehaviorSubject<SyncRepository.State>

    fun startSync(changedIds: Map<String, Boolean>, uploadOnly: Boolean, retryOnly: Boolean)
    fun cancelSync()
}
