/*
 * Backs a trial filter screen. Each spinner's options come from combining the last saved trial
 * list with the saved filters from the repository, and each spinner's selection callback records
 * the user's pick in a private field. Those fields are read only when the confirm button is
 * clicked. The click resolves each pick against the saved filters, saves them through the use case
 * and navigates back. The customer and partner spinners are visible only while their lists hold
 * more than the placeholder.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.trialfilter

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.persistence.models.TrialWithSitesDataModel
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.repository.model.TrialFilterData
import com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData
import com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerData
import com.belvania.fieldtrials.mvvm.ui.views.spinner.BindableSpinnerOption
import com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData
import com.belvania.fieldtrials.mvvm.usecase.navigation.NavigateBackUseCase
import com.belvania.fieldtrials.mvvm.usecase.trialfilter.SaveFilterUseCase
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction

class TrialFilterViewModel(
    resourceProvider: ResourceProviderInterface,
    navigateBackUseCase: NavigateBackUseCase,
    trialListRepository: TrialListRepositoryInterface,
    saveFilterUseCase: SaveFilterUseCase
)
    : ViewModel() {

    // region fields

    private var isSaving: Boolean = false
    /**
     * Null means this spinner has reported no selection yet, so confirm falls back to the saved
     * filter value.
     */
    private var currentCropSelection: String? = null
    private var currentCustomerSelection: String? = null
    private var currentPartnerSelection: String? = null
    private var currentShowSyncEnabledSelection: String? = null

    /**
     * Options start as a set, so repeated crop names across trials collapse to one entry after the
     * placeholder; for example, crops wheat, wheat and maize give select, wheat, maize. An option
     * is preselected when it equals the saved crop.
     */
    val cropFilterData: LiveData<BindableSpinnerData> = Observable.combineLatest(
        trialListRepository.getLastSavedTrialList(),
        trialListRepository.getFilters(),
        BiFunction<List<TrialWithSitesDataModel>, TrialFilterData, BindableSpinnerData> { trialList, filters ->
            BindableSpinnerData(
                options = setOf(resourceProvider.getString(R.string.select))
                    .plus(trialList.map { it.trial.cropName })
                    .map { BindableSpinnerOption(it, it, filters.selectedCrop == it) },
                onSelectedOptionChanged = {
                    currentCropSelection = it?.name
                }
            )
        }
    ).toLiveData()

    /**
     * Customers are gathered from every site of every trial. Sites without a customer are dropped,
     * and the set removes repeated names.
     */
    val customerFilterData = Observable.combineLatest(
        trialListRepository.getLastSavedTrialList(),
        trialListRepository.getFilters(),
        BiFunction<List<TrialWithSitesDataModel>, TrialFilterData, BindableSpinnerData> { trialList, filters ->
            BindableSpinnerData(
                options = setOf(resourceProvider.getString(R.string.select))
                    .plus(trialList.flatMap { it.sites }.mapNotNull { it.customer })
                    .map { BindableSpinnerOption(it, it, filters.selectedCustomer == it) },
                onSelectedOptionChanged = {
                    currentCustomerSelection = it?.name
                }
            )
        }
    ).toLiveData()

    val partnerFilterData = Observable.combineLatest(
        trialListRepository.getLastSavedTrialList(),
        trialListRepository.getFilters(),
        BiFunction<List<TrialWithSitesDataModel>, TrialFilterData, BindableSpinnerData> { trialList, filters ->
            BindableSpinnerData(
                options = setOf(resourceProvider.getString(R.string.select))
                    .plus(trialList.flatMap { it.sites }.mapNotNull { it.partner })
                    .map { BindableSpinnerOption(it, it, filters.selectedPartner == it) },
                onSelectedOptionChanged = {
                    currentPartnerSelection = it?.name
                }
            )
        }
    ).toLiveData()

    // Hidden when only the "select" placeholder is available
    val partnersVisibility: LiveData<Int> = partnerFilterData.map {
            // A size of 1 means the set holds only the placeholder, for example when no site has a
            // partner.
            if (it.options.size == 1) View.GONE else View.VISIBLE
        }

    val customersVisibility: LiveData<Int> = customerFilterData.map {
            if (it.options.size == 1) View.GONE else View.VISIBLE
        }

    /**
     * Builds a fixed yes/no pair in which exactly one option is preselected from the saved flag.
     * It is rebuilt whenever the filters emit.
     */
    val showSyncEnabledFilterData = trialListRepository.getFilters().map { filters ->
        BindableSpinnerData(
            options = listOf(
                BindableSpinnerOption(
                    resourceProvider.getString(R.string.yes),
                    resourceProvider.getString(R.string.yes),
                    filters.showSyncEnabled
                ),
                BindableSpinnerOption(
                    resourceProvider.getString(R.string.no),
                    resourceProvider.getString(R.string.no),
                    !filters.showSyncEnabled
                )
            ),
            onSelectedOptionChanged = {
                currentShowSyncEnabledSelection = it?.name
            }
        )
    }.toLiveData()

    /**
     * Created on first access. The back arrow only navigates back, so any picks not confirmed are
     * dropped.
     */
    val toolbarData: MutableLiveData<ToolbarData> by lazy {
        MutableLiveData<ToolbarData>().apply {
            value = ToolbarData(
                copyAsset = resourceProvider.getString(R.string.search_trials),
                imageUrlLeftBtn = "",
                onArrowButtonClickedListener = {
                    navigateBackUseCase.execute()
                }
            )
        }
    }

    /**
     * New button data is built for each filters emission. Inside the click listener, `it` is the
     * filters snapshot that produced that button, so every fallback below uses that snapshot.
     */
    val buttonData = trialListRepository.getFilters().map {
        AppCompatButtonData(
            text = resourceProvider.getString(R.string.confirm),
            setOnClickListener = {
                if (!isSaving) {
                    // Set before saving and never reset in this class, so taps after the first do
                    // nothing for this view model's lifetime. `enabled` is computed only when the
                    // button data is built, so the button looks enabled until the filters emit
                    // again.
                    isSaving = true

                    // The "select" placeholder clears the filter
                    val newCrop = if (currentCropSelection == resourceProvider.getString(R.string.select)) {
                        null
                    } else {
                        // Three cases: an untouched spinner (null) keeps the saved crop, the
                        // placeholder gives null, and picking "maize" gives "maize".
                        currentCropSelection ?: it.selectedCrop
                    }

                    val newCustomer = if (currentCustomerSelection == resourceProvider.getString(R.string.select)) {
                        null
                    } else {
                        currentCustomerSelection ?: it.selectedCustomer
                    }

                    val newPartner = if (currentPartnerSelection == resourceProvider.getString(R.string.select)) {
                        null
                    } else {
                        currentPartnerSelection ?: it.selectedPartner
                    }

                    // An untouched spinner keeps the saved flag. Any selection other than the yes
                    // string counts as false.
                    val newShowSyncEnabled = currentShowSyncEnabledSelection?.let { selection ->
                        selection == resourceProvider.getString(R.string.yes)
                    } ?: it.showSyncEnabled

                    saveFilterUseCase.execute(
                        crop = newCrop,
                        customer = newCustomer,
                        partner = newPartner,
                        showSyncEnabled = newShowSyncEnabled
                    )
                    // Runs right after `execute` returns, without waiting on any result from the
                    // save.
                    navigateBackUseCase.execute()
                }
            },
            enabled = !isSaving
        )
    }.toLiveData()

    // endregion fields
}
