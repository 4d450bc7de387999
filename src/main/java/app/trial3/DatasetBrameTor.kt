package app.trial3

import app.models.MeasurementType2
import kotlinx.datetime.LocalDate

/**
 * Row of ScheduledVisitObservationQueries.measurementMetasForTrial: every BrameTor column, then the
 * BrameTorLimit columns (null when the meta has no limit; order_ is the limit's order) and the
 * TrialLimit dimension (dimensionId_).
 */
public data class DatasetBrameTor(
  public val id: Int,
  public val name: String,
  public val code: String,
  public val order: Int,
  public val internalOrder: Int,
  public val type: MeasurementType2,
  public val isRequired: Boolean,
  public val numberMinValue: Double?,
  public val numberMaxValue: Double?,
  public val dateMinValue: LocalDate?,
  public val dateMaxValue: LocalDate?,
  public val precisionDigits: Int?,
  public val precisionDecimals: Int?,
  public val helpText: String?,
  public val shouldBeUsedForPlantingDate: Boolean,
  public val isLocationPrecisionCheckDisabled: Boolean,
  public val shouldAutoFill: Boolean,
  public val shouldAllowCreatingDimension: Boolean,
  public val isDerived: Boolean,
  public val shouldBeCalculated: Boolean,
  public val datasetId: Int,
  public val measurementTypeId: Int?,
  public val unitId: Int?,
  public val dimensionMetaId: Int?,
  public val datasetDimensionMetaId: Int?,
  public val order_: Int?,
  public val brameTorId: Int?,
  public val dimensionId: String?,
  public val dimensionId_: String?,
)
