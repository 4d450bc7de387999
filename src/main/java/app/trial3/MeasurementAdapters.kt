/*
 * Converts the id, scheduledVisitId and brameTorId Int values to stored Long; passed as
 * scheduledVisitObservationAdapter.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class MeasurementAdapters(
  public val idAdapter: ColumnAdapter<Int, Long>,
  public val scheduledVisitIdAdapter: ColumnAdapter<Int, Long>,
  public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
)
