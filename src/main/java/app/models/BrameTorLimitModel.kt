/*
 * Immutable record pairing a brameTorId and a dimensionId with an integer order.
 */
package app.models

data class BrameTorLimitModel(
    val brameTorId: Int,
    val dimensionId: String,
    val order: Int
)
