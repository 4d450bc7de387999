/*
 * Holds a single nullable Int column, MAX, as one result row.
 */
package app.trial3

public data class GetMaxMeasurementOrder(
  public val MAX: Int?,
)
