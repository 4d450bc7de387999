/*
 * Drives the sync screen by turning each emission of the repository's sync state subject into
 * LiveData for the toolbar, titles, messages, progress, loading indicator and buttons. Local
 * subjects hold the cancel dialog's visibility and carry one-shot back-navigation and login events
 * to the view. User actions reach onBackPressed, showLogin, restartSync and startSync, which log
 * analytics and call the repository. Back handling follows one order: while a sync runs it opens
 * the cancel dialog; otherwise it switches to regular sync when the stored tenant has selective
 * sync turned off, and in every other case it navigates back.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.sync

import android.content.DialogInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.analytics.ScreenName
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.persistence.TenantManagerInterface
import com.belvania.fieldtrials.mvvm.repository.SyncRepository
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import com.belvania.fieldtrials.mvvm.ui.views.button.AppCompatButtonData
import com.belvania.fieldtrials.mvvm.ui.views.toolbar.ToolbarData
import com.belvania.fieldtrials.mvvm.usecase.navigation.MoveToRegularSyncUseCaseInterface
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

class SyncActivityViewModel(
        private val syncRepository: SyncRepositoryInterface,
        private val trialListRepository: TrialListRepositoryInterface,
        private val resourceProvider: ResourceProviderInterface,
        private val moveToRegularSyncUseCase: MoveToRegularSyncUseCaseInterface,
        private val tenantManager: TenantManagerInterface,
        private val settings: SettingsInterface,
        private val analytics: EvriVelAnalyticsInterface) : ViewModel() {

    /**
     * Starts at false, so cancelPopupData emits a hidden dialog as soon as it is observed; later
     * values come only from onBackPressed and the two dialog buttons.
     */
    private val cancelPopupVisible = BehaviorSubject.createDefault(false)

    /**
     * Navigation signals carry an empty lambda; only the fact of an emission matters, and a
     * PublishSubject does not replay earlier emissions to later subscribers.
     */
    private val backNavigation = PublishSubject.create<() -> Unit>()
    private val showLoginActivity = PublishSubject.create<() -> Unit>()

    val status: LiveData<SyncRepository.State> = syncRepository.syncStateSubject.toLiveData()
    /**
     * The title follows the uploadOnly flag of each state, and the home button goes through
     * onBackPressed, so it gets the same cancel-dialog and regular-sync handling as the system
     * back key.
     */
    val toolbarData = syncRepository.syncStateSubject
            .map {
                ToolbarData(
                        title = if (it.uploadOnly) {
                            resourceProvider.getString(R.string.uploading_observations)
                        } else {
                            resourceProvider.getString(R.string.sync)
                        },
                        "",
                        onHomeButtonClick = {
                            onBackPressed()
                        }
                )
            }.toLiveData()

    val screenTitle = syncRepository.syncStateSubject.map {
        if (it.uploadOnly) {
            resourceProvider.getString(R.string.uploading)
        } else {
            resourceProvider.getString(R.string.sync)
        }
    }.toLiveData()

    val screenSubtitle = syncRepository.syncStateSubject.map {
        if (it.uploadOnly) {
            resourceProvider.getString(R.string.uploading_saved_observations_to_server)
        } else {
            resourceProvider.getString(R.string.sync_subtext)
        }
    }.toLiveData()

    /**
     * Each visibility change rebuilds the whole dialog data, looking up the strings again; only
     * isVisible differs between emissions.
     */
    val cancelPopupData = cancelPopupVisible.map { visible ->
        val title = resourceProvider.getString(R.string.cancel_sync_title)
        val message = resourceProvider.getString(R.string.cancel_sync_question)
        val positiveText = resourceProvider.getString(R.string.yes)
        val negativeText = resourceProvider.getString(R.string.no)
        // Confirming cancels the sync and leaves the screen through backNavigationEvent, without
        // first setting the visibility subject back to false.
        val positiveButtonListener = { _: DialogInterface, _: Int ->
            analytics.logEvent(AnalyticEvents.TapEvent(ScreenName.SYNC_V2, "cancel_sync"))
            syncRepository.cancelSync()
            backNavigation.onNext {}
        }
        // Declining only hides the dialog and leaves the sync running.
        val negativeButtonListener = { _: DialogInterface, _: Int ->
            cancelPopupVisible.onNext(false)
        }
        AlertDialogData(
                title = title,
                message = message,
                isVisible = visible,
                positiveText = positiveText,
                negativeText = negativeText,
                positiveButtonListener = positiveButtonListener,
                negativeButtonListener = negativeButtonListener
        )
    }.toLiveData()

    val backNavigationEvent = backNavigation.toLiveData()
    val showLoginActivityEvent = showLoginActivity.toLiveData()

    val syncStatusMessage = syncRepository.syncStateSubject
            .map {
                it.message
            }.toLiveData()

    val syncStatusSubMessage = syncRepository.syncStateSubject
            .map {
                it.subMessage
            }.toLiveData()

    val syncErrorMessage = syncRepository.syncStateSubject
            .map {
                it.errorMessage
            }.toLiveData()

    /**
     * Loading shows during the tenant and database-upload steps, and during the trial step only
     * until every trial has either failed or succeeded.
     */
    val showLoading = syncRepository.syncStateSubject
            .map {
                it.status == SyncRepository.State.Status.SYNC_TENANT
                        || it.status == SyncRepository.State.Status.SYNC_UPLOAD_DATABASE
                        || (it.status == SyncRepository.State.Status.SYNC_TRIAL && it.failedIds.size + it.successfulIds.size < it.trialCount)
            }
            .toLiveData()
    val showSyncAgainButton = syncRepository.syncStateSubject
            .map {
                it.status.isSyncFailed
            }.toLiveData()

    val showLoginButton = syncRepository.syncStateSubject
            .map {
                it.status == SyncRepository.State.Status.REAUTHENTICATION_NEEDED
            }.toLiveData()

    /**
     * The button is rebuilt on every state emission and is visible only when the status is
     * FINISHED; its click goes through onBackPressed like the toolbar's home button.
     */
    val doneButtonData = syncRepository.syncStateSubject
            .map {
                AppCompatButtonData(
                        text = resourceProvider.getString(R.string.done),
                        onClick = ::onBackPressed,
                        backgroundColorResId = R.color.accent,
                        isPrimary = true,
                        isVisible = it.status == SyncRepository.State.Status.FINISHED
                )
            }
            .toLiveData()

    val progressBarPercentage = syncRepository.syncStateSubject
            .map {
                it.progressPercentage
            }.toLiveData()

    fun onBackPressed() {
        analytics.logEvent(AnalyticEvents.TapEvent(ScreenName.SYNC_V2, "back_button"))
        // With no state value yet, the sync counts as not in progress, so back never opens the
        // cancel dialog before the first state arrives.
        val isSyncInProgress = syncRepository.syncStateSubject.value?.status?.isSyncInProgress ?: false
        if (isSyncInProgress) {
            cancelPopupVisible.onNext(true)
        } else {
            if (hasSelectiveSyncEnabledChanged()) {
                switchToRegularSync()
            } else {
                backNavigation.onNext({})
            }
        }
    }

    fun showLogin() {
        analytics.logEvent(AnalyticEvents.TapEvent(ScreenName.SYNC_V2, "show_login"))
        showLoginActivity.onNext {}
    }

    fun restartSync() {
        analytics.logEvent(AnalyticEvents.TapEvent(ScreenName.SYNC_V2, "restart_sync"))
        // When no sync-enabled changes are recorded, an empty map is passed.
        val trialsToSync = trialListRepository.syncEnabledChanges.value ?: mapOf()
        // Unlike startSync, this reuses the uploadOnly flag of the current state (false when there
        // is none) and passes true as the third argument.
        syncRepository.startSync(trialsToSync, syncRepository.syncStateSubject.value?.uploadOnly
                ?: false, true)
    }

    fun startSync(uploadOnly: Boolean) {
        val trialsToSync = trialListRepository.syncEnabledChanges.value ?: mapOf()
        syncRepository.startSync(trialsToSync, uploadOnly, false)
    }

    /**
     * Clears the stored selective-sync flag before running the use case; no backNavigation event
     * is emitted on this path.
     */
    private fun switchToRegularSync() {
        settings.lastTenantSelectiveSyncEnabled = false
        moveToRegularSyncUseCase.execute()
    }

    // True when the last used tenant no longer has selective trial sync enabled
    private fun hasSelectiveSyncEnabledChanged(): Boolean {
        val currentTenantSlug = settings.lastTenantSlug
        // Returns false when no slug is stored or when the tenant manager finds no tenant for it,
        // so back then navigates normally.
        val currentTenant = currentTenantSlug?.let { slug -> tenantManager.getBySlug(slug) } ?: return false
        return currentTenant.selectiveTrialSyncEnabled == false
    }
}
