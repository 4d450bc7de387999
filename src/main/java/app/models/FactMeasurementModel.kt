/*
 * Holds one mapped measurement: remote file URL, brameTorId, order and value.
 */
package app.models

data class FactMeasurementModel(
    val url: String?,
    val brameTorId: Int,
    val order: Int,
    val value: FactMeasurementValue?,
)
