package app.sync

/**
 * One row of BrameTorLimitQueries.getByDimensionIds: the dimension id (name) and the id of a
 * measurement meta limited to that dimension (order).
 */
data class DimensionOrder(
    val name: String,
    val order: Int,
)
