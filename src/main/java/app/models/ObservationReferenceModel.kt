package app.models

/**
 * Only brameTorCode is required, and unlike other models this does not implement Model.
 */
data class ObservationReferenceModel(
    val brameTorCode: String,
    val datasetCode: String?,
    val scheduledVisitCode: String?,
)
