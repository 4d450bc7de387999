package com.elberix.quicktrialscore

/**
 * Holds operation, brameTorId and type, without an id.
 */
public data class GetAggregationRecipeForMeasurementMetas(
  public val operation: String,
  public val brameTorId: String,
  public val type: String,
)
