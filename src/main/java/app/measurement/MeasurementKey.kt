package app.measurement

/**
 * Groups taken measurements by trial, scheduled visit and site, as the measurement counters
 * look them up.
 */
data class MeasurementKey(
    val trialId: Int,
    val scheduledVisitId: Int,
    val siteId: String,
)
