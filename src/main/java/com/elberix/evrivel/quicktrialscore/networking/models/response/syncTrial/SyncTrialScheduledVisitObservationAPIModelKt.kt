/*
 * Converts a decoded scheduled-visit observation into ScheduledVisitObservationModel by turning
 * each of its three integer ids into a string, so id 42 becomes "42".
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel

fun SyncTrialScheduledVisitObservationAPIModel.toScheduledVisitObservationModel(): ScheduledVisitObservationModel {
    return ScheduledVisitObservationModel(
        id.toString(),
        scheduledVisitId.toString(),
        brameTorId.toString()
    )
}
