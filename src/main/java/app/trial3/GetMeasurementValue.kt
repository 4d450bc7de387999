/*
 * Holds one query result column: a measurement value as text that may be null.
 */
package app.trial3

public data class GetMeasurementValue(
  public val measurement_value: String?,
)
