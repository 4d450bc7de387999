/*
 * Turns streams from the trial list repository into LiveData models for the trial list screen:
 * toolbar, filter menu and five banners. Each banner's visibility comes from repository data, and
 * its buttons run navigation or list use cases. Banners that open the sync screen use an activity
 * set through bind; until bind is called they pass null. Views observe the public properties and
 * call viewResumed each time the screen resumes.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.triallist

import android.app.Activity
import android.text.format.DateUtils
import android.view.MenuItem
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.managers.Settings
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.repository.TrialListRepository
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.ui.views.banner.BannerData
import com.belvania.fieldtrials.mvvm.ui.views.filtermenu.FilterMenuData
import com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToSyncScreenUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenFilterUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSendFeedbackUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.OpenSettingsUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartPlayStoreUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.StartQRReaderUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ChangeSearchTextUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ClearTrialSyncChangesUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.LoadListUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.RefreshSyncedTrialsUseCase
import com.belvania.fieldtrials.mvvm.usecase.triallist.ToggleSyncEnablingUseCase
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Builds every stream when the object is created, so repository observables and resources are read
 * at construction, not when a view first observes them.
 */
class TrialListPagerViewModel(
    resourceProvider: ResourceProviderInterface,
    trialListRepository: TrialListRepositoryInterface,
    private val changeSearchTextUseCase: ChangeSearchTextUseCase,
    private val toggleSyncEnablingUseCase: ToggleSyncEnablingUseCase,
    private val moveToSyncScreenUseCase: MoveToSyncScreenUseCase,
    private val openFilterUseCase: OpenFilterUseCase,
    private val openSendFeedbackUseCase: OpenSendFeedbackUseCase,
    private val openSettingsUseCase: OpenSettingsUseCase,
    private val clearTrialSyncChangesUseCase: ClearTrialSyncChangesUseCase,
    private val startPlayStoreUseCase: StartPlayStoreUseCase,
    private val loadListUseCase: LoadListUseCase,
    private val refreshSyncedTrialsUseCase: RefreshSyncedTrialsUseCase,
    private val startQRReaderUseCase: StartQRReaderUseCase
) : ViewModel() {
    /**
     * Held weakly so the view model does not keep a finished activity alive; get() may return null
     * once the activity is collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    private val TAG = javaClass.simpleName

    /**
     * Passed through unchanged from the repository stream.
     */
    val enablingSync = trialListRepository.getSyncTogglingEnabled().toLiveData()

    /**
     * Rebuilt on each emission of the filter set, so the count shown follows the current number of
     * filters; tapping the menu always opens the filter screen.
     */
    val filterMenuData =
        trialListRepository.getFilters()
            .map { filters ->
                FilterMenuData(
                    filters.getCount(),
                    { openFilterUseCase.execute() }
                )
            }.toLiveData()

    /**
     * Lazy, so the last user's email is read from Settings once, on first access, and does not
     * change later; a missing user gives an empty email.
     */
    val toolbarData by lazy {
        MutableLiveData<ToolbarData>().apply {
            val lastUser = Settings.getInstance().lastUser
            value = ToolbarData(
                resourceProvider.getString(R.string.trials),
                lastUser?.email ?: "",
                R.menu.menu_trial_list,
                { menuItem ->
                    onMenuItemClick(menuItem)
                    // Every menu item returns false here after its action has run.
                    false
                },
                SearchViewData(
                    resourceProvider.getString(R.string.search_by_test_subject),
                    { false },
                    { userInput ->
                        changeSearchTextUseCase.execute(userInput)
                        // Each keystroke is forwarded to the search use case.
                        false
                    }
                )
            )
        }
    }

    /**
     * Call this before any sync button can open the sync screen; a later bind replaces the earlier
     * activity.
     */
    fun bind(activity: Activity) {
        this.activityRef = WeakReference(activity)
    }

    fun viewResumed() {
        // Runs on every resume, so the synced trials are reloaded each time the screen comes back
        // to the foreground.
        refreshSyncedTrialsUseCase.execute()
    }

    /**
     * Shown whenever the sync enabled diff is not empty. The first action clears the pending
     * changes and the second opens the sync screen.
     */
    val syncEnabledChangesBannerData =
        trialListRepository.getSyncEnabledChanges()
            .map { syncEnabledDiff ->
                BannerData(
                    resourceProvider.getString(R.string.trial_list_sync_enabled_changes_present),
                    syncEnabledDiff.isNotEmpty(),
                    resourceProvider.getColor(R.color.warning),
                    resourceProvider.getString(R.string.trial_list_revert_sync_enabled_changes),
                    resourceProvider.getString(R.string.sync),
                    { clearTrialSyncChangesUseCase.execute() },
                    { moveToSyncScreenUseCase.execute(activityRef?.get()) }
                )
            }.toLiveData()

    /**
     * Emits only after both lists have emitted once, then again on each new value from either
     * list.
     */
    val newTrialsBannerData =
        Observable.combineLatest(
            trialListRepository.getLastPolledTrialList(),
            trialListRepository.getLastSavedTrialList(),
            BiFunction { lastPolled, lastSaved ->
                val numLastSaved = lastSaved.size
                // Visible only when the polled list is not empty and its size differs from the
                // saved list. For example, 6 polled and 5 saved shows it, but 5 and 5 hides it
                // even if the trials differ.
                BannerData(
                    resourceProvider.getString(R.string.sel_sync_available_trials_have_changed),
                    lastPolled.isEmpty().not() && lastPolled.size != numLastSaved,
                    resourceProvider.getColor(R.color.warning),
                    null,
                    resourceProvider.getString(R.string.sel_sync_download),
                    { },
                    { loadListUseCase.execute(forceDownload = false) }
                )
            }
        ).toLiveData()

    /**
     * Visible when the polled list is not empty and any synced trial's version differs from the
     * polled trial with the same id. For example, synced id 7 at version 3 against polled version
     * 4 shows it.
     */
    val trialsChangedBannerData =
        Observable.combineLatest(
            trialListRepository.getSyncedTrials(),
            trialListRepository.getLastPolledTrialList(),
            { syncedTrialsDataModel, allTrials ->
                BannerData(
                    resourceProvider.getString(R.string.sel_sync_changes_in_synced_trials),
                    allTrials.isNotEmpty() && syncedTrialsDataModel.getTrials().any { syncedTrialData ->
                        val serverVersion = syncedTrialData.version
                        // A synced trial with no matching id in the polled list leaves
                        // localVersion null, which counts as a difference unless its own version
                        // is also null.
                        val trial = allTrials.find { it.getTrial().getId() == syncedTrialData.id }
                        val localVersion = trial?.getTrial()?.getVersion()
                        serverVersion != localVersion
                    },
                    resourceProvider.getColor(R.color.warning),
                    null,
                    resourceProvider.getString(R.string.sync),
                    { },
                    { moveToSyncScreenUseCase.execute(activityRef?.get()) }
                )
            }
        ).toLiveData()

    /**
     * The minute ticker re-runs the map, so the relative time text stays current even when the
     * download state does not change.
     */
    val lastSyncBannerData =
        Observable.combineLatest<Long, TrialListRepository.FileDownloadState, TrialListRepository.FileDownloadState>(
            Observable.interval(0, 1, TimeUnit.MINUTES), // refresh every minute
            trialListRepository.getFileDownloadState(),
            { _, fileDownloadState ->
                fileDownloadState
            }
        ).subscribeOn(AndroidSchedulers.mainThread())
            .map {
                // During a download the banner shows how many files are done out of how many are
                // due.
                val statusMessage = if (it.getRunning()) {
                    resourceProvider.getString(
                        R.string.downloading_files,
                        it.getNDownloaded(),
                        it.getNToDownload()
                    )
                } else {
                    // Read on each tick, so a newer successful sync shows up within a minute.
                    val date = Settings.getInstance().lastSuccessfulSync
                    if (date != null) {
                        val timeInMillis = date.time
                        // Gives a phrase relative to now, such as a number of minutes ago, based
                        // on the saved time in milliseconds.
                        val formattedDate = DateUtils.getRelativeTimeSpanString(timeInMillis)
                        resourceProvider.getString(R.string.sync_last_label, formattedDate)
                    } else {
                        resourceProvider.getString(R.string.sync_last_label_never)
                    }
                }
                // Always visible, unlike the other banners, and it has no first action.
                BannerData(
                    statusMessage,
                    true,
                    resourceProvider.getColor(R.color.background_status_panel),
                    null,
                    resourceProvider.getString(R.string.sync_button_text),
                    null,
                    { moveToSyncScreenUseCase.execute(activityRef?.get()) }
                )
            }.toLiveData()

    /**
     * The upgrade banner shows when minAppVersion is above 334. For example, 335 shows it, and 334
     * or lower hides it.
     */
    val updateAppBannerData =
        trialListRepository.getMinAppVersion()
            .map { minAppVersion ->
                BannerData(
                    resourceProvider.getString(R.string.app_upgrade_msg),
                    // shown when the required version is newer than this build
                    334 < minAppVersion,
                    resourceProvider.getColor(R.color.warning),
                    null,
                    resourceProvider.getString(R.string.upgrade_button_text),
                    null,
                    { startPlayStoreUseCase.execute() }
                )
            }.toLiveData()

    /**
     * Items with ids not listed below do nothing.
     */
    private fun onMenuItemClick(menuItem: MenuItem) {
        when (menuItem.itemId) {
            // Both ids run the same toggle.
            R.id.action_toggle_sync, R.id.action_done -> {
                toggleSyncEnablingUseCase.execute()
            }

            R.id.action_read_qr -> {
                startQRReaderUseCase.execute()
            }

            R.id.action_send_feedback -> {
                openSendFeedbackUseCase.execute()
            }

            R.id.action_settings -> {
                openSettingsUseCase.execute()
            }

            // This is the same path the sync buttons on the banners take, so it also depends on
            // bind having been called.
            R.id.action_sync -> {
                moveToSyncScreenUseCase.execute(activityRef?.get())
            }
        }
    }
}
