/*
 * Converts a fact location into a measurement location value, or into null when either coordinate
 * is missing.
 */
package app.chart

import app.models.FactMeasurementValue
import app.models.LocationMeasurementValue

fun FactLocationModel.toVisitLocation(): FactMeasurementValue.LocationValueModel? {
    val latitude = this.latitude
    val longitude = this.longitude
    // Both coordinates are required; altitude and accuracies may stay null, and validUntil is not
    // carried over.
    if (latitude != null && longitude != null) {
        return FactMeasurementValue.LocationValueModel(
            LocationMeasurementValue(
                latitude = latitude,
                longitude = longitude,
                altitude = altitude,
            ),
            horizontalAccuracy = horizontalAccuracy,
            verticalAccuracy = verticalAccuracy,
        )
    } else {
        return null
    }
}
