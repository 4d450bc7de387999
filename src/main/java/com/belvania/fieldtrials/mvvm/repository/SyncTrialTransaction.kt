/*
 * Applies one trial's sync response to the local database. It deletes the trial's stored data,
 * passing otherTrialIds to the delete step, and then either saves the response or skips the save.
 * Each phase is bracketed by analytics events tagged with the trial id.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponse
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.deleteAll
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.saveAll
import app.sync.core.MetaCache as SyncCache

private class SyncTrialTransaction(
    private val repository: SyncRepository,
    private val trialId: String,
    private val response: SyncTrialResponse,
    private val otherTrialIds: List<String>,
    private val deleteRelatedWhenDone: Boolean
) : Function1<DatabaseOpenHelper, Unit> {
    override fun invoke(db: DatabaseOpenHelper) {
        // The cache starts empty and is only read by the save step, so it goes unused when the
        // save is skipped.
        val syncCache = SyncCache(emptyList())
        repository.analytics.logEvent(
            AnalyticEvents.TaskEvent(
                "v2_sync_start_delete_trial_data",
                mutableMapOf(Pair("trial_id", trialId))
            )
        )
        // The delete runs in both branches below, before any save.
        response.deleteAll(db, otherTrialIds)
        repository.analytics.logEvent(
            AnalyticEvents.TaskEvent(
                "v2_sync_end_delete_trial_data",
                mutableMapOf(Pair("trial_id", trialId))
            )
        )
        // When deleteRelatedWhenDone is false, the delete-then-save replaces the trial's data.
        // When it is true, the trial's data is only deleted and a skip event is logged instead of
        // the save events.
        if (!deleteRelatedWhenDone) {
            repository.analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "v2_sync_start_save_trial_data",
                    mutableMapOf(Pair("trial_id", trialId))
                )
            )
            response.saveAll(db, syncCache)
            repository.analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "v2_sync_end_save_trial_data",
                    mutableMapOf(Pair("trial_id", trialId))
                )
            )
        } else {
            repository.analytics.logEvent(
                AnalyticEvents.TaskEvent(
                    "v2_sync_skip_deselected_trial",
                    mutableMapOf(Pair("trial_id", trialId))
                )
            )
        }
    }

}
