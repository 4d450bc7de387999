/*
 * Carries one measurement-meta record per row: its type, required flag, numeric and date bounds,
 * precision, help text and behaviour flags, together with the dataset, unit and dimension ids it
 * is linked to.
 */
package app.trial3

import app.models.MeasurementType2
import kotlinx.datetime.LocalDate

/**
 * As a data class it compares by all fields and supports copy(). The nullable fields allow a row
 * with no bounds, precision, unit or dimension link, and order_ and dimensionId_ hold values
 * separate from order and dimensionId.
 */
data class GetMeasurementMetasPerDatasetId(
    val id: Int,
    val name: String,
    val code: String,
    val order: Int,
    val internalOrder: Int,
    val type: MeasurementType2,
    val isRequired: Boolean,
    val numberMinValue: Double?,
    val numberMaxValue: Double?,
    val dateMinValue: LocalDate?,
    val dateMaxValue: LocalDate?,
    val precisionDigits: Int?,
    val precisionDecimals: Int?,
    val helpText: String?,
    val shouldBeUsedForPlantingDate: Boolean,
    val isLocationPrecisionCheckDisabled: Boolean,
    val shouldAutoFill: Boolean,
    val shouldAllowCreatingDimension: Boolean,
    val isDerived: Boolean,
    val shouldBeCalculated: Boolean,
    val datasetId: Int,
    val measurementTypeId: Int?,
    val unitId: Int?,
    val dimensionMetaId: Int?,
    val datasetDimensionMetaId: Int?,
    val order_: Int?,
    val brameTorId: Int?,
    val dimensionId: String?,
    val dimensionId_: String?,
)
