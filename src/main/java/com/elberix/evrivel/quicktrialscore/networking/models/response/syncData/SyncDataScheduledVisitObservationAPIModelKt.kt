/*
 * Maps a decoded scheduled visit observation onto the app's ScheduledVisitObservationModel,
 * passing all three string fields through unchanged.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel

internal fun SyncDataScheduledVisitObservationAPIModel.toScheduledVisitObservationModel()
        : ScheduledVisitObservationModel = ScheduledVisitObservationModel(
    id = this.id,
    scheduledVisitId = this.scheduledVisitId,
    brameTorId = this.brameTorId
)
