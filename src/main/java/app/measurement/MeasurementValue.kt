package app.measurement

/**
 * The number of measurements taken in one actual visit (null before a visit is recorded), with
 * the code of the site they were taken at.
 */
data class MeasurementValue(
    val visitId: Int?,
    val siteCode: String?,
    val count: Int,
)
