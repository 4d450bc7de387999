/*
 * Holds one fact record: its timestamps, optional location fields, sync state, flags, dimensions
 * and measurements, and a check for whether it has any measurement value.
 */
package app.models

import kotlinx.datetime.Instant

/**
 * In isMeasurementsBlank, an empty list counts as blank. A measurement whose value or inner value
 * is null also counts as blank, so values [null, "  "] give true.
 */
data class  FactModel(
        override val id: String,
        override val timestamp: Instant,
        val createdTimestamp: Instant,

        val latitude: Double?,
        val longitude: Double?,
        val altitude: Double?,
        val horizontalAccuracy: Double?,
        val verticalAccuracy: Double?,
        val locationValidUntil: Instant?,
        val updatedAttributes: List<String>?,
        val state: SyncState,
        val isDeleted: Boolean,

        val isInvalid: Boolean,
        val isOptional: Boolean,
        val historyId: String,
        val dimensions: List<EntryDimensionModel>,
        val measurements: List<FactMeasurementModel>,
        val referenceDimensionId: String?,

        val visitId: String?,
        val treatmentId: String?,
        val datasetId: Int,
) : Identifiable {

    // True when no measurement holds a non-blank value
    fun isMeasurementsBlank(): Boolean = if(measurements.isEmpty()) true else measurements.all { it.value?.value?.isBlank() ?: true }

}
