package app.results

/**
 * Result row of a SELECT MAX(id) query; maxId is null when the table is empty.
 */
data class MaxIdValue(
    val maxId: Int?
)
