/*
 * Combines an optional trial index entry and an optional synced trial with a pending sync toggle,
 * and turns them into one trial list row. Construction requires at least one of the two sources.
 * The derived flags are computed once, when the object is built. toListItem prefers synced-trial
 * fields, falls back to index fields and then to empty strings. The click action comes from an
 * ordered rule set over the same inputs.
 */
package app.sync

import app.api.requests.ApiRequests
import app.api.requests.BooleanApiRequests
import app.data2.SiteRepresentation
import app.messages.android.DateConverter
import app.messages.android.DateFormats
import app.models.ScheduledVisitModel
import app.models.TrialIndexModel
import app.trials.TrialListViewModel.TrialItem
import app.trials.TrialListViewModel.TrialItem.ClickAction

data class TrialWrapper(
    val trialIndex: TrialIndexModel?,
    val syncedTrial: SyncedTrial?,
    val syncEnabledChangedTo: Boolean?,
    val isSelectiveSyncEnabled: Boolean,
    val highlighted: Boolean
) {
    init {
        require(trialIndex != null || syncedTrial != null) {
            "TrialWrapper must have at least either a trial index or a synced trial"
        }
    }

    private val hasSyncedTrial = syncedTrial != null
    private val isSyncedOnly = trialIndex == null
    /**
     * The pending toggle wins when present; otherwise the index's flag is used, and the result is
     * false with no index. For example, changedTo null with an index selected for sync gives true,
     * and changedTo false gives false.
     */
    private val isSyncEnabled = syncEnabledChangedTo ?: trialIndex?.isSelectedForSync == true
    /**
     * Prefers the synced trial's id; the error branch fires only if both lookups yield null.
     */
    val id = syncedTrial?.trial?.id
        ?: trialIndex?.id
        ?: error("TrialWrapper must have an id")
    /**
     * True for a synced-only trial, or when the index flag differs from the pending toggle, with
     * null counted as false. For example, an index selected for sync with changedTo null gives
     * true != false, so true; with changedTo true it gives false.
     */
    val isSyncChangeable = trialIndex == null
            || trialIndex.isSelectedForSync != (syncEnabledChangedTo == true)

    /**
     * True for a synced-only trial, or when the toggle has switched off a trial that the index
     * marks selected.
     */
    val isSelectiveSyncChangeable = trialIndex == null
            || syncEnabledChangedTo == false && trialIndex.isSelectedForSync

    /**
     * The first matching branch wins, so order matters. A synced trial with no index hits the
     * deletion warning before OPEN_DETAILS. A trial toggled off while unsynced falls through to
     * NONE.
     */
    private fun computeSyncAction(): ClickAction {
        return when {
            isSyncedOnly -> ClickAction.WARN_MARKED_FOR_DELETION
            syncedTrial != null -> ClickAction.OPEN_DETAILS
            !isSelectiveSyncEnabled -> ClickAction.WARN_SYNC_REQUIRED

            // Sync was switched on for a trial that is not selected for sync yet
            syncEnabledChangedTo == true
                    && trialIndex != null && !trialIndex.isSelectedForSync -> ClickAction.WARN_SYNC_REQUIRED

            // Unchanged trial that is already selected for sync
            syncEnabledChangedTo == null
                    && trialIndex != null && trialIndex.isSelectedForSync -> ClickAction.WARN_SYNC_REQUIRED

            // Unchanged trial that is not selected for sync yet
            syncEnabledChangedTo == null
                    && trialIndex != null && !trialIndex.isSelectedForSync -> ClickAction.SET_SYNC_ENABLED

            else -> ClickAction.NONE
        }
    }

    /**
     * The measurement counters run only when a synced trial exists; otherwise both counts are
     * null. Map entries missing for the trial id give empty id lists.
     */
    fun toListItem(
        takenMeasurementsCounter: ApiRequests,
        totalMeasurementsCounter: BooleanApiRequests,
        trialIdsToScheduledVisits: Map<Int, List<ScheduledVisitModel>>,
        trialIdsToSites: Map<Int, List<SiteRepresentation>>
    ): TrialItem = TrialItem(
        id = id,
        title = syncedTrial?.trial?.name
            ?: trialIndex?.name
            ?: "",
        plantingDate = syncedTrial?.trial?.scheduledPlantingDate
            ?.let { DateFormats.format(DateConverter.toDate(it)) }
            ?: trialIndex?.scheduledPlantingDate?.let { DateFormats.format(DateConverter.toDate(it)) }
            ?: "",
        takenMeasurements = syncedTrial
            ?.let { synced ->
                takenMeasurementsCounter.buildListQuery(
                    synced.trial.id,
                    trialIdsToScheduledVisits[synced.trial.id]
                        ?.map { it.id }
                        ?: listOf(),
                    trialIdsToSites[synced.trial.id]
                        ?.map { it.id }
                        ?: listOf()
                )
            },
        totalMeasurements = syncedTrial
            ?.let { synced ->
                totalMeasurementsCounter.buildListQuery(
                    synced.trial.id,
                    trialIdsToScheduledVisits[synced.trial.id]
                        ?.map { it.id } ?: listOf(),
                    trialIdsToSites[synced.trial.id]
                        ?.map { it.id } ?: listOf()
                )
            },
        crop = syncedTrial?.cropName
            ?: trialIndex?.cropName
            ?: "",
        objective = syncedTrial?.stageName
            ?: trialIndex?.type
            ?: "",
        description = syncedTrial?.trial?.description ?: trialIndex?.description ?: "",
        isSyncEnabled = isSyncEnabled,
        isTrialSynced = hasSyncedTrial,
        isDisabled = isSyncedOnly,
        clickAction = computeSyncAction(),
        isHighlighted = highlighted
    )
}
