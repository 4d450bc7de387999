/*
 * Holds one row's dimension, measurement and dataset ids plus the dimension's order.
 */
package app.core

data class DisabledPlotsQueryResult(
    val dimensionId: String,
    val measurementId: Int,
    val datasetId: Int,
    val dimensionInternalOrder: Int
)
