/*
 * Maps a synced scheduled visit into ScheduledVisitModel, turning its integer id into a string and
 * attaching the trial id supplied by the caller.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel

fun SyncTrialScheduledVisitAPIModel.toScheduledVisitModel(
    trialId: String
): ScheduledVisitModel {
    // Arguments are positional, so reordering them would silently bind values to different
    // constructor parameters.
    return ScheduledVisitModel(
        id.toString(),
        trialId,
        this.name,
        this.code,
        this.order,
        this.daysAfterPlanting
    )
}
