/*
 * Holds an optional position with accuracies and an optional expiry instant.
 */
package app.chart

import kotlinx.datetime.Instant

data class FactLocationModel(
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
    val validUntil: Instant?,
)
