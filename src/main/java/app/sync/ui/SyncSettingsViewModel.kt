/*
 * Turns the sync controller's state stream into text, progress, flags and dialog data for the sync
 * screen, and turns button taps into sync, cancel and navigation requests. Most outputs are a
 * small Flow class that re-collects the controller's StateFlow and maps each state through one
 * private formatter, then wraps it with asLiveData. Dialog and navigation events come from Rx
 * subjects. A tap on restart records the attempt time, reads the current trial list once, and
 * starts a sync whose callbacks record success times and clear finished trials.
 */
package app.sync.ui

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.error.ErrorDialog
import app.media.Settings
import app.sync.SelectiveSyncViewModel
import app.sync11.SyncError
import app.sync11.SyncState2
import app.sync11.SyncState2.Done
import app.sync11.SyncState2.Failed
import app.sync11.SyncState2.Idle
import app.sync11.SyncState2.Pending
import app.sync11.SyncState2.Running
import app.sync11.SyncStep2.GettingTenantData
import app.sync11.SyncStep2.GettingTenantResponse
import app.sync11.SyncStep2.GettingTrialData
import app.sync11.SyncStep2.GettingTrialResponse
import app.sync11.SyncStep2.SavingTenantResponse
import app.sync11.SyncStep2.SavingTrialResponse
import app.sync11.SyncStep2.UploadingDatabase
import app.sync11.SyncStep2.UploadingFiles
import app.sync7.SyncController
import app.ui2.ResourceProvider
import app.ui2.toLiveData
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogData
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import metrics.Analytics
import toolbar.ToolbarViewModel

/**
 * Each constructor argument is used only through the calls shown below, and the parameter names
 * follow the fields they are stored in rather than their types.
 */
class SyncSettingsViewModel(
    private val syncExecutor: SyncController,
    private val trialListRepository: SelectiveSyncViewModel,
    private val resourceProvider: ResourceProvider,
    private val selectiveSyncEnabledStore: Analytics,
    private val settings: Settings,
    private val analytics: AnalyticsEventSink
) : ViewModel() {

    private val stateLive = syncExecutor.getState().asLiveData()
    /**
     * Starts at false so the cancel dialog is hidden at first, and the latest visibility is
     * replayed to each new subscriber.
     */
    private val confirmCancelSubject = BehaviorSubject.createDefault(false)
    /**
     * A PublishSubject replays nothing, so a back event emitted while no observer is attached is
     * not delivered later.
     */
    private val backDialogSubject = PublishSubject.create<() -> Unit>()
    private val loginSubject = PublishSubject.create<() -> Unit>()

    /**
     * The toolbar title depends only on uploadOnly, and its navigation action routes through
     * onBackClick, so the toolbar arrow behaves like the back button.
     */
    val titleLive: LiveData<ToolbarViewModel> = ProgressDialogFlow(syncExecutor.getState(), this).asLiveData()

    val subtitleLive: LiveData<String> = ButtonTextFlow(syncExecutor.getState(), this).asLiveData()

    val progressLive: LiveData<String> = TitleFlow(syncExecutor.getState(), this).asLiveData()

    /**
     * Each visibility value is mapped into a complete dialog description. Stop cancels the sync
     * and emits a back event, while Resume only hides the dialog by pushing false.
     */
    val dialogLive = confirmCancelSubject.map {
        AlertDialogData(
            message = resourceProvider.getString(R.string.confirm_cancel_message),
            title = resourceProvider.getString(R.string.confirm_cancel),
            visible = it,
            positiveButtonText = resourceProvider.getString(R.string.stop_sync),
            negativeButtonText = resourceProvider.getString(R.string.resume),
            onPositiveButtonClicked = { _, _ ->
                analytics.trackEvent(AnalyticEvent.TapEvent(ScreenName.SYNC_V2, "cancel_sync"))
                syncExecutor.cancel()
                backDialogSubject.onNext(::ignoreBackAction)
            },
            onNegativeButtonClicked = { _, _ -> confirmCancelSubject.onNext(false) }
        )
    }.toLiveData()

    val backDialogLive = backDialogSubject.toLiveData()
    val loginDialogLive = loginSubject.toLiveData()

    /**
     * Each of these LiveData fields subscribes to getState() on its own, so the formatter behind
     * each one runs once for every state it sees.
     */
    val statusLive: LiveData<String> = SubtitleFlow(syncExecutor.getState(), this).asLiveData()

    val statusIconLive: LiveData<String> = StatusTitleFlow(syncExecutor.getState(), this).asLiveData()

    val primaryTextLive: LiveData<String> = StatusTextFlow(syncExecutor.getState(), this).asLiveData()

    val detailsLive: LiveData<Boolean> = IsEnabledFlow(syncExecutor.getState()).asLiveData()

    val bannerLive: LiveData<Boolean> = IsTrialFlow(syncExecutor.getState()).asLiveData()

    /**
     * True only while the state is Failed with AuthenticationError; the banner above it is true
     * for any failure.
     */
    val alertLive: LiveData<Boolean> = IsTrialExpiredFlow(syncExecutor.getState()).asLiveData()

    val cancelLive: LiveData<ErrorDialog> = ErrorDialogFlow(syncExecutor.getState(), this).asLiveData()

    val progressPercentLive: LiveData<Int> = ProgressPercentFlow(syncExecutor.getState(), this).asLiveData()

    /**
     * Returns a whole percentage for trial steps and -1 for everything else. For example, synced 3
     * of total 8 gives 37.5, which toInt truncates to 37.
     */
    private fun getProgressPercent(state: SyncState2): Int =
        when (state) {
            is Running -> when (val step = state.step) {
                is GettingTrialData -> (step.synced.toDouble() / step.total * 100).toInt()
                is GettingTrialResponse -> (step.synced.toDouble() / step.total * 100).toInt()
                is SavingTrialResponse -> (step.synced.toDouble() / step.total * 100).toInt()
                else -> -1
            }
            else -> -1
        }

    /**
     * The inner when has no else and is used as a value, so the compiler requires a branch for
     * every SyncStep2 case. Object steps are matched by equality and steps that carry data are
     * matched with is.
     */
    private fun getStatusText(state: SyncState2): String =
        when (state) {
            is Running -> when (val step = state.step) {
                GettingTenantData -> resourceProvider.getString(R.string.get_tenant_data)
                GettingTenantResponse -> resourceProvider.getString(R.string.getting_tenant_response)
                SavingTenantResponse -> resourceProvider.getString(R.string.saving_tenant_response)
                is GettingTrialData -> resourceProvider.getString(R.string.get_tenant_data)
                is GettingTrialResponse -> resourceProvider.getString(R.string.getting_tenant_response)
                is SavingTrialResponse -> resourceProvider.getString(R.string.saving_tenant_response)
                // Database upload shows no step text here; getStatusMessage gives it a label
                // instead.
                UploadingDatabase -> ""
                is UploadingFiles -> resourceProvider.getFormattedString(R.string.uploading_files, step.uploaded + 1, step.total)
            }
            else -> ""
        }

    /**
     * Empty for any state that is not Failed. Otherwise each SyncError case maps to one message,
     * and several error kinds share the client_error text.
     */
    private fun getTrialTitle(state: SyncState2): String =
        if (state !is Failed) {
            ""
        } else when (val error = state.error) {
            SyncError.AuthenticationError -> resourceProvider.getString(R.string.too_many_logins)
            SyncError.AuthorizationError -> resourceProvider.getString(R.string.requires_upgraded_license)
            is SyncError.ClientError -> resourceProvider.getString(R.string.client_error)
            is SyncError.NetworkError -> resourceProvider.getString(R.string.network_error)
            is SyncError.ParsingError -> resourceProvider.getString(R.string.client_error)
            SyncError.PermissionError -> resourceProvider.getString(R.string.permission_error)
            is SyncError.ServerError -> resourceProvider.getString(R.string.client_error)
            SyncError.TenantExpiredError -> resourceProvider.getString(R.string.sync_trial_expired)
            is SyncError.UnknownError -> resourceProvider.getString(R.string.client_error)
            is SyncError.UploadError -> ""
            SyncError.VersionOutdatedError -> resourceProvider.getString(R.string.sync_version_is_outdated)
        }

    /**
     * The counter is one-based. For example, GettingTrialData with synced 2 of total 5 passes 3
     * and 5 to the format string. No else branch is needed because every SyncState2 case is
     * listed.
     */
    private fun getStatusMessage(state: SyncState2): String = when (state) {
        is Done -> resourceProvider.getString(R.string.login_successful)
        is Failed -> resourceProvider.getString(R.string.login_unsuccessful)
        is Idle -> ""
        is Pending -> resourceProvider.getString(R.string.sync_pending)
        is Running -> when (val step = state.step) {

            // All three tenant steps share one message, so the text does not change as the tenant
            // phase moves between steps.
            GettingTenantData, GettingTenantResponse, SavingTenantResponse -> resourceProvider.getString(R.string.logging_in_to_tenant)

            is GettingTrialData -> resourceProvider.getFormattedString(R.string.logging_in_to_trial, step.synced + 1, step.total)
            is GettingTrialResponse -> resourceProvider.getFormattedString(R.string.logging_in_to_trial, step.synced + 1, step.total)
            is SavingTrialResponse -> resourceProvider.getFormattedString(R.string.logging_in_to_trial, step.synced + 1, step.total)

            UploadingDatabase -> resourceProvider.getString(R.string.uploading_database)

            is UploadingFiles -> resourceProvider.getFormattedString(R.string.uploading_files, step.uploaded + 1, step.total)
        }
    }

    /**
     * Wraps onBackClick as a function object and is passed as the ErrorDialog action.
     */
    private class BackClickAction(val viewModel: SyncSettingsViewModel) : () -> Unit {

        override fun invoke() = viewModel.onBackClick()
    }

    /**
     * Calls onBackClick, the same as BackClickAction, and serves as the toolbar navigation action.
     */
    private class RetryClickAction(val viewModel: SyncSettingsViewModel) : () -> Unit {

        override fun invoke() = viewModel.onBackClick()
    }

    /**
     * A cold flow. Each collect starts its own collection of the source, and because a StateFlow
     * never completes, the collect only ends when the collecting coroutine is cancelled.
     */
    private class ProgressDialogFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<ToolbarViewModel> {
        override suspend fun collect(collector: FlowCollector<ToolbarViewModel>) {
            source.collect { syncState: SyncState2 ->
                val toolbarTitle = viewModel.resourceProvider.getString(if (syncState.uploadOnly) R.string.upload_changes else R.string.log_in)
                collector.emit(ToolbarViewModel(toolbarTitle, "", navigationAction = RetryClickAction(viewModel)))
            }
        }
    }

    /**
     * The dialog content is the same for every state. Only the negative button's visibility
     * changes, and it is shown only once the state is Done.
     */
    private class ErrorDialogFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<ErrorDialog> {
        override suspend fun collect(collector: FlowCollector<ErrorDialog>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(
                    ErrorDialog(
                        message = viewModel.resourceProvider.getString(R.string.give_up),
                        action = BackClickAction(viewModel),
                        icon = R.drawable.icon_lock,
                        retry = true,
                        negativeVisible = syncState is Done
                    )
                )
            }
        }
    }

    /**
     * Emits -1 for each state outside the trial steps, so the collector must treat negative values
     * as having no percentage.
     */
    private class ProgressPercentFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<Int> {
        override suspend fun collect(collector: FlowCollector<Int>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(viewModel.getProgressPercent(syncState))
            }
        }
    }

    /**
     * Picks between two fixed strings by uploadOnly, so the collector sees the same text again for
     * each new state in the same mode.
     */
    private class TitleFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(viewModel.resourceProvider.getString(if (syncState.uploadOnly) R.string.uploading_changes else R.string.logging_in))
            }
        }
    }

    private class ButtonTextFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(viewModel.resourceProvider.getString(if (syncState.uploadOnly) R.string.upload else R.string.log_in))
            }
        }
    }

    private class SubtitleFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(viewModel.getStatusMessage(syncState))
            }
        }
    }

    private class StatusTitleFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(viewModel.getStatusText(syncState))
            }
        }
    }

    private class StatusTextFlow(val source: StateFlow<SyncState2>, val viewModel: SyncSettingsViewModel) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(viewModel.getTrialTitle(syncState))
            }
        }
    }

    /**
     * Emits the state's isActive flag, the same flag onBackClick uses to decide whether to ask for
     * confirmation.
     */
    private class IsEnabledFlow(val source: StateFlow<SyncState2>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(syncState.isActive)
            }
        }
    }

    private class IsTrialFlow(val source: StateFlow<SyncState2>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect { syncState: SyncState2 ->
                collector.emit(syncState is Failed)
            }
        }
    }

    /**
     * The safe cast gives null for states that are not Failed, and null never equals
     * AuthenticationError, so those states emit false.
     */
    private class IsTrialExpiredFlow(val source: StateFlow<SyncState2>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect { syncState: SyncState2 ->
                collector.emit((syncState as? Failed)?.error == SyncError.AuthenticationError)
            }
        }
    }

    /**
     * Reads the current state value directly instead of collecting. While a sync is active, back
     * opens the cancel confirmation; otherwise it emits a back event at once.
     */
    fun onBackClick() {
        analytics.trackEvent(AnalyticEvent.TapEvent(ScreenName.SYNC_V2, "back_button"))
        if (syncExecutor.getState().value.isActive) confirmCancelSubject.onNext(true)
        else backDialogSubject.onNext(::ignoreBackAction)
    }

    /**
     * Restarts in the same mode as the current state, so an upload-only state triggers another
     * upload-only sync.
     */
    fun onRestartClick() {
        analytics.trackEvent(AnalyticEvent.TapEvent(ScreenName.SYNC_V2, "restart_sync"))
        saveSyncSettings(syncExecutor.getState().value.uploadOnly)
    }

    fun onLoginClick() {
        analytics.trackEvent(AnalyticEvent.TapEvent(ScreenName.SYNC_V2, "show_login"))
        loginSubject.onNext(::ignoreLoginAction)
    }

    /**
     * Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. The attempt time
     * is written before the trial list is read, so it is recorded even if the rest never finishes.
     */
    fun saveSyncSettings(uploadOnly: Boolean) {
        viewModelScope.launch {
            if (uploadOnly) settings.syncLastUploadOnlyAttempt = Date()
            else settings.syncLastAttempt = Date()
            // first() takes one snapshot of the trial items. Trials added after this point are not
            // included in this sync.
            val trialList = trialListRepository.observeTrialItems().first().filter { it.isSyncChangeable }
            // associate keeps the last entry when two items share a trial id.
            val selectiveSyncEnabled: Map<String, Any> = trialList.associate { it.id.toString() to it.isSelectiveSyncChangeable }
            // Always uploads the database, and runs a full sync only when not in upload-only mode.
            // The two callbacks record state after the controller reports progress.
            syncExecutor.sync(fullSync = !uploadOnly,
                uploadDatabase = true,
                trialMap = selectiveSyncEnabled,
                onSelectiveSync = { savedSelectiveSyncEnabled -> applySyncChanges(uploadOnly, savedSelectiveSyncEnabled) },
                onTrialsSynced = {
                    saveSyncGroups(uploadOnly, it)
                })
        }
    }

    /**
     * The success time is written here only on the first completed run, when
     * isSyncInitialCompleted flips to true. Later runs get their success times from
     * saveSyncGroups.
     */
    private fun applySyncChanges(uploadOnly: Boolean, selectiveSyncEnabled: Boolean) {
        if (!settings.isSyncInitialCompleted) {
            settings.isSyncInitialCompleted = true
            if (uploadOnly) settings.syncLastUploadOnlySuccessful = Date()
            else settings.syncLastSuccessful = Date()
        }
        // Stores the flag reported by the controller, not the per-trial map that was passed to
        // sync.
        selectiveSyncEnabledStore.set(selectiveSyncEnabled)
    }

    /**
     * Writes the success time for the current mode every time it is called, then clears the listed
     * trials.
     */
    private fun saveSyncGroups(uploadOnly: Boolean, trials: Collection<String>) {
        if (uploadOnly) settings.syncLastUploadOnlySuccessful = Date()
        else settings.syncLastSuccessful = Date()
        // Each id must parse as Int, or toInt throws NumberFormatException. An empty collection
        // skips the repository call.
        if (trials.isNotEmpty()) trialListRepository.clearSuccessfulSyncs(trials.map(String::toInt))
    }

    // No-op callbacks pushed to the back and login subjects
    private fun ignoreBackAction() {}

    private fun ignoreLoginAction() {}
}
