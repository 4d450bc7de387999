package app.trial3

import app.database.SqlOperation

/**
 * One row of DerivedTraitOperationQueries.getAggregationRecipeForMeasurementMetas: the stored
 * operation, the measurement meta it belongs to and its type (DELETE or UPDATE).
 */
public data class GetAggregationRecipeForMeasurementMetas(
  public val operation: String,
  public val brameTorId: Int,
  public val type: SqlOperation,
)
