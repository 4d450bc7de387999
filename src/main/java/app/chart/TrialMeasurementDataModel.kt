package app.chart

import app.models.MeasurementType2

/**
 * Visit and unit fields are nullable, but brameTorId and datasetId are always present.
 */
data class TrialMeasurementDataModel(
    val scheduledVisitId: Int?,
    val scheduledVisitName: String?,
    val brameTorId: Int,
    val brameTorName: String,
    val measurementType: MeasurementType2,
    val datasetId: Int,
    val unitId: Int?,
    val unitCategory: String?
)
