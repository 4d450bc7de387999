/*
 * Value key combining plot, visit, dataset, measurement and dimension ids.
 */
package app.trial4

internal data class DuplicateKey(
    val plotId: String?,
    val visitId: String?,
    val datasetId: Int,
    val brameTorId: Int,
    val dimensionIds: Set<Int>
)
