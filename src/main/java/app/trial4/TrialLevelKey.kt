/*
 * Composite key whose generated equals and hashCode combine all four fields; comparing the sets
 * ignores element order.
 */
package app.trial4

data class TrialLevelKey(
    val datasetId: Int,
    val datasetRep: Int,
    val brameTorId: Int,
    val dimensionIds: Set<*>
)
