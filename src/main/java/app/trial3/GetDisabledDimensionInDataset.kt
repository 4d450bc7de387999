/*
 * Holds three identifiers together as one value with generated equality and copy.
 */
package app.trial3

data class GetDisabledDimensionInDataset(
    val brameTorId: Int,
    val dimensionId: String,
    val dimensionMetaId: Int
)
