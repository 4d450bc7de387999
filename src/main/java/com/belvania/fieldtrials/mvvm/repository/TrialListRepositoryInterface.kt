/*
 * Contract for the trial list's data. Each piece of list state is a BehaviorSubject, so a new
 * subscriber gets the current value at once and then every later change. The functions take the
 * inputs, such as filters, search text, completed-visit hiding and pending sync toggles.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.belvania.fieldtrials.mvvm.persistence.models.TrialWithSitesDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.legacy.SyncedTrialsDataModel
import com.belvania.fieldtrials.mvvm.repository.model.TrialFilterData

import io.reactivex.rxjava3.subjects.BehaviorSubject

interface TrialListRepositoryInterface {

    val lastSavedTrialList: BehaviorSubject<List<TrialWithSitesDataModel>>
    val lastPolledTrialList: BehaviorSubject<List<TrialWithSitesDataModel>>
    val minAppVersion: BehaviorSubject<Int>
    val filters: BehaviorSubject<TrialFilterData>
    val debouncedSearchText: BehaviorSubject<String>
    val fileDownloadState: BehaviorSubject<TrialListRepository.FileDownloadState>
    val hideCompletedVisits: BehaviorSubject<Boolean>
    /**
     * Pending sync switches keyed by trial id, true meaning enabled; this is the same Map<String,
     * Boolean> shape that startSync takes as changedIds.
     */
    val syncEnabledChanges: BehaviorSubject<Map<String, Boolean>>
    val syncTogglingEnabled: BehaviorSubject<Boolean>
    val syncedTrials: BehaviorSubject<SyncedTrialsDataModel>
    val isLoading: BehaviorSubject<Boolean>


    fun getInitialData(startWithAllTrialsEnabled: Boolean)
    fun fetchSyncedTrials()
    fun setFilters(data: TrialFilterData)
    fun updateSearchText(text: String)
    fun setHideCompletedVisits(enabled: Boolean)
    fun toggleSyncEnabling()
    fun addSyncEnabledChange(trialId: String, enabled: Boolean)
    fun clearTrialSyncChanges()
    fun onSyncFinished(successfulSyncIds: List<String>)
}
