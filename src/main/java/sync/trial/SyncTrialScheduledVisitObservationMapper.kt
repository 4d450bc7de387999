/*
 * Turns a decoded scheduled-visit observation into the app's Observation, with brameTorId becoming
 * dimensionId.
 */
package sync.trial

import app.models.Observation

fun SyncTrialScheduledVisitObservationAPIModel.toObservationModel(): Observation {
    return Observation(
        id = id,
        scheduledVisitId = scheduledVisitId,
        dimensionId = brameTorId
    )
}
