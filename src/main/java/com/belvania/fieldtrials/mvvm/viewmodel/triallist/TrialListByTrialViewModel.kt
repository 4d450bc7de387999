/*
 * Builds the on-screen trial list by merging six repository streams: saved trials, pending sync
 * changes, debounced search text, filters, whether sync toggling is on, and synced-trial data.
 * Each emission filters the trials, sorts them and maps each one to a row through
 * TrialListDataToUIMapper, which also receives the three use cases. The list and the loading flag
 * are exposed as LiveData.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.triallist

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.mapper.datatoui.TrialListDataToUIMapper
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.SelectTrialUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleSyncEnablingUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleTrialSelectionUseCase
import io.reactivex.rxjava3.core.Observable

class TrialListByTrialViewModel(
    trialListRepository: TrialListRepositoryInterface,
    private val selectTrialUseCase: SelectTrialUseCase,
    private val toggleTrialSelectionUseCase: ToggleTrialSelectionUseCase,
    private val toggleSyncEnablingUseCase: ToggleSyncEnablingUseCase,
) : ViewModel() {
    /**
     * combineLatest waits until every source has emitted once, then recomputes the whole list
     * whenever any one of them changes.
     */
    val trialList = Observable.combineLatest(
        trialListRepository.getLastSavedTrialList(),
        trialListRepository.getSyncEnabledChanges(),
        trialListRepository.getDebouncedSearchText(),
        trialListRepository.getFilters(),
        trialListRepository.getSyncTogglingEnabled(),
        trialListRepository.getSyncedTrials(),
    ) { trials, syncTrialChanges, searchText, filters, isSyncTogglingEnabled, syncedTrials ->
        val syncedTrialsIds = syncedTrials.trials.map { it.id }
        // A trial passes when its name or crop contains the search text, ignoring case, and it
        // meets each filter that is set; a null filter accepts every trial. Trials in the synced
        // set are kept regardless of search and filters.
        trials.filter {
            ((it.trial.name.contains(searchText, ignoreCase = true) || it.trial.cropName.contains(
                searchText,
                ignoreCase = true,
            ))
                    && it.trial.cropName == (filters.selectedCrop ?: it.trial.cropName)
                    && (filters.selectedCustomer == null || it.sites.any { site -> site.customer == filters.selectedCustomer })
                    && (filters.selectedPartner == null || it.sites.any { site -> site.partner == filters.selectedPartner })
                    && (if (filters.showSyncEnabled) it.trial.syncEnabled else true))
                    || syncedTrialsIds.contains(it.trial.id)
        }.sortedWith { item1, item2 ->
            if (item1.trial.syncEnabled == item2.trial.syncEnabled) {
                // Sync-enabled trials come first; within a group, names sort with case-sensitive
                // compareTo, so an enabled "b" comes before a disabled "a".
                item1.trial.name.compareTo(item2.trial.name)
            } else if (item1.trial.syncEnabled) -1 else 1
        }.map {
            // The scheduled visits and site entries for this trial feed both counters; a null
            // counter gives a null count.
            val sites = syncedTrials.scheduledVisits.filter { site -> site.trial.id == it.trial.id }
            val siteIds = syncedTrials.sites[it.trial.id]
            TrialListDataToUIMapper.map(
                it.trial,
                isSyncTogglingEnabled,
                syncTrialChanges[it.trial.id],
                syncedTrials.takenMeasurementCounter?.count(it.trial.id, sites, siteIds),
                syncedTrials.totalMeasurementCounter?.count(
                    it.trial.id,
                    sites.map { site -> site.id },
                    siteIds!!.map { site -> site.id },
                ),
                selectTrialUseCase,
                toggleTrialSelectionUseCase,
                toggleSyncEnablingUseCase,
            )
        }
    }.toLiveData()

    val isLoading: LiveData<Boolean> = trialListRepository.isLoading().toLiveData()
}
