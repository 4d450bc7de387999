package com.elberix.evrivel.quicktrialscore.models

/**
 * Reference to a measurement by its code, optionally within a dataset and a scheduled visit.
 */
data class ObservationReferenceModel(
    val brameTorCode: String,
    val datasetCode: String?,
    val scheduledVisitCode: String?
)
