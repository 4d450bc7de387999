/*
 * Merges the search text, a ticking last-sync label, stored filters, selective-sync flags, menu
 * entries and app update status into one StateFlow of UIState for the filter screen. Search input
 * goes to a local state at once and reaches the filter store only after a 300 ms pause. The menu
 * list comes from the trial version state. Other calls forward to the selective sync view model,
 * the update checker or the banner store.
 */
package ui.filters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.Settings
import app.plot.filter.TrialFilterModel
import app.sync.SelectiveSyncViewModel
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.sync.api.data.Device
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import store.FilterStore
import storage.check.RetentionStatusLoader
import storage.check.RetentionStatus
import java.util.Date
import android.text.format.DateUtils

class SyncFiltersViewModel constructor(
    private val filtersStore: FilterStore<TrialFilterModel>,
    private val settings: Settings,
    private val trialList: SelectiveSyncViewModel,
    private val selectiveSyncEnabledStore: FilterStore<Boolean>,
    private val syncBannerDismissedUntilStore: FilterStore<Long>,
    private val appUpdateChecker: RetentionStatusLoader,
) : ViewModel() {
    /**
     * Holds the raw typed text at once, so the field shows each keystroke while the stored filter
     * lags behind the debounce.
     */
    private val searchQueryState = MutableStateFlow("")
    private val lastSyncLabel = relativeLabelFlow(settings)
    private val filters = filtersStore.observe()
    private val trialSelection = trialList.hasSelectedTrials()
    private val trialChanges = trialList.shouldShowNotificationFlow()
    private val trialVersion = MutableStateFlow(TRIAL_VERSION_ALL)
    /**
     * Rebuilds the menu resource list whenever the trial version changes. The selective sync store
     * is read only at those moments, so toggling it alone emits no new list.
     */
    private val uiState = trialVersion.map { version ->
        buildList {
            add(R.string.action_update)
            add(R.string.action_qr_reader)
            add(R.string.action_send)
            add(R.string.menu_about)
            add(R.string.settings_menu_settings)
            if (version == TRIAL_VERSION_ALL) {
                if (selectiveSyncEnabledStore.get()) {
                    add(R.string.action_get_trial_selection)
                }
            }
        }
    }

    private var searchJob: Job? = null

    /**
     * Falls back to an empty string when there is no last user, and is read again on each combined
     * emission.
     */
    private val appBarSubtitle: String get() = settings.lastUser?.email ?: ""

    /** Re-check for app updates. */
    fun checkForAppUpdate() {
        viewModelScope.launch {
            val deviceId = Device(FieldTrialsApplication.appContext).device_identifier
            appUpdateChecker.refresh(deviceId)
        }
    }

    fun dismissSyncBanner() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, so the banner stays hidden for one day from now.
        val untilInMillis = System.currentTimeMillis() + (24 * 60 * 60 * 1000)
        syncBannerDismissedUntilStore.set(untilInMillis)
    }

    /** Trial selection start. */
    fun startTrialSelection() = trialList.expandSelectiveSync()

    /** Trial selection end. */
    fun stopTrialSelection() = trialList.collapseSelectiveSync()

    /** UiState coroutine flow: one for the view model (the screens collect it on each composition). */
    fun getUiState(): StateFlow<UIState> = uiStateFlow

    /**
     * The eight sources are read by position, so their order here must match the indices cast
     * below. Sharing starts with the first collector and then keeps running for the ViewModel's
     * scope.
     */
    private val uiStateFlow: StateFlow<UIState> = combine(
        searchQueryState,
        lastSyncLabel,
        filters,
        trialSelection,
        trialChanges,
        trialList.selectiveSyncExpanded,
        uiState,
        appUpdateChecker.status,
    ) { args -> UIState(
        appBarSubtitle = appBarSubtitle,
        searchQuery = args[0] as String,
        bottomLabel = args[1] as Pair<Int, String?>,
        appliedFilters = args[2] as TrialFilterModel,
        showSyncTrialSelectionChanges = args[3] as Boolean,
        showTrialVersionChanges = args[4] as Boolean,
        isTrialSelectionActive = args[5] as Boolean,
        menuItems = args[6] as List<Int>,
        appUpdateDialogData = args[7] as RetentionStatus?
    ) }.stateIn(viewModelScope, SharingStarted.Lazily, UIState(
        appBarSubtitle = appBarSubtitle,
    ))

    init {
        // Clears any stored search query so the store agrees with the empty local query at start.
        filtersStore.update { old -> old.copy(searchQuery = "") }
    }

    /** Update search query. */
    fun updateSearchQuery(query: String) {
        searchQueryState.value = query
        // Cancelling the pending job debounces the input: typing "a" then "ab" within 300 ms
        // writes only "ab" to the store.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            filtersStore.update { old -> old.copy(searchQuery = query) }
        }
    }

    fun refreshTrials() {
        viewModelScope.launch {
            trialList.reset()
        }
    }

    fun setTrialVersion(trialVersion: Int) {
        this.trialVersion.value = trialVersion
    }

    companion object {
        private const val TRIAL_VERSION_ALL = 0

        // Emits the last sync label once per second, using the newer of the two sync timestamps.
        private fun relativeLabelFlow(settings: Settings) = flow {
            while (true) {
                val lastSyncTime: Date? = settings.syncLastSuccessful
                val syncUploadOnlyLastSuccessfulTime = settings.syncLastUploadOnlySuccessful
                // Picks the upload-only time when the full sync time is missing or not later. For
                // example, full 1000 and upload-only 2000 gives 2000, and both null leads to the
                // missing label.
                val usingUploadOnlyDate = (lastSyncTime != null && syncUploadOnlyLastSuccessfulTime != null && lastSyncTime.time <= syncUploadOnlyLastSuccessfulTime.time) || lastSyncTime == null
                val date = if (usingUploadOnlyDate) syncUploadOnlyLastSuccessfulTime else lastSyncTime
                emit(
                    if (date != null) {
                        R.string.last_sync_timestamp to DateUtils.getRelativeTimeSpanString(date.time)
                            .toString()
                    } else R.string.last_sync_missing to null
                )
                // Ticks each second so the relative text stays current, and distinctUntilChanged
                // drops repeats of the same label.
                delay(1000)
            }
        }.distinctUntilChanged()
    }
}
