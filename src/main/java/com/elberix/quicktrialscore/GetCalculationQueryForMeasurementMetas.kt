package com.elberix.quicktrialscore

/**
 * Holds only operation and brameTorId, with no type or id.
 */
public data class GetCalculationQueryForMeasurementMetas(
  public val operation: String,
  public val brameTorId: String,
)
