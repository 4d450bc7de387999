package app.models

import app.syncdata.SyncDataScheduledVisitObservationApiModel

/**
 * brameTorId becomes dimensionId, and every id is narrowed with toInt().
 */
fun SyncDataScheduledVisitObservationApiModel.toParsedDate(): Observation =
	Observation(
		id = this.id.toInt(),
		scheduledVisitId = this.scheduledVisitId.toInt(),
		dimensionId = this.brameTorId.toInt()
	)
