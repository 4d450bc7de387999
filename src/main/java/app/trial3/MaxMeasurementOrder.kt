package app.trial3

/**
 * Row of FactQueries.queryAllIds: the highest BrameTor.internalOrder, null while no measurement
 * meta is stored.
 */
public data class MaxMeasurementOrder(
  public val maxOrder: Int?,
)
