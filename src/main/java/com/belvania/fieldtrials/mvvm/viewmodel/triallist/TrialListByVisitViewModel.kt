/*
 * Builds the by-visit trial list for the UI. It combines the repository's synced trials with its
 * hide-completed-visits flag and maps each pair of latest values into VisitItemData rows. It also
 * exposes a loading flag. hideCompletedChanged only forwards to a use case, so the list is rebuilt
 * only when the repository's hideCompletedVisits stream emits.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.triallist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.mapper.datatoui.TrialListDataToUIMapper
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.usecase.navigation.SelectTrialUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartOverviewUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ChangeCompletedVisitsHiddenUseCase
import io.reactivex.rxjava3.core.Observable

class TrialListByVisitViewModel(
    application: Application,
    trialListRepository: TrialListRepositoryInterface,
    resourceProvider: ResourceProviderInterface,
    private val changeCompletedVisitsHiddenUseCase: ChangeCompletedVisitsHiddenUseCase,
    private val selectTrialUseCase: SelectTrialUseCase,
    private val startOverviewUseCase: StartOverviewUseCase,
): AndroidViewModel(application) {

    /**
     * combineLatest emits nothing until both streams have emitted at least once. After that it
     * remaps the whole list whenever either stream emits. The select and overview use cases are
     * used here only by being handed to the mapper.
     */
    val visitList: LiveData<List<VisitItemData>> =
        Observable.combineLatest(
            trialListRepository.syncedTrials,
            trialListRepository.hideCompletedVisits,
        ) { trials, hideCompletedVisits ->
            TrialListDataToUIMapper.map(
                syncedTrialsDataModel = trials,
                hideCompletedVisits = hideCompletedVisits,
                resourceProvider = resourceProvider,
                selectTrialUseCase = selectTrialUseCase,
                startOverviewUseCase = startOverviewUseCase
            )
        }.toLiveData()

    /**
     * This is converted to LiveData once, at construction, and isLoading() is called only here.
     */
    val isLoading: LiveData<Boolean> = trialListRepository.isLoading().toLiveData()


    /**
     * The toggle does not touch visitList directly. The list changes only after the repository's
     * hideCompletedVisits stream emits the new value.
     */
    fun hideCompletedChanged(enabled: Boolean) {
        changeCompletedVisitsHiddenUseCase.execute(enabled)
    }
}
