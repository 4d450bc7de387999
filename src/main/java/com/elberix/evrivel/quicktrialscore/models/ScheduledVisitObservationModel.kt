package com.elberix.evrivel.quicktrialscore.models

/**
 * Observation relationship for a scheduled visit.
 */
data class ScheduledVisitObservationModel(
    val id: String,
    val scheduledVisitId: String,
    val brameTorId: String
)
