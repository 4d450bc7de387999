/*
 * Pairs a dimension meta id with a dimension id, compared by both values.
 */
package app.measurement.items

data class ItemFingerprint(
    val dimensionMetaId: Int,
    val dimensionId: String
)
