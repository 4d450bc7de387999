/*
 * Describes one BrameTor definition: its measurement type, whether it is required, optional number
 * and date bounds, precision, help text, derived-trait details and linked ids. The isChoice,
 * isDate and isGeo properties are worked out from type on every read rather than stored.
 */
package app.models

import kotlinx.datetime.LocalDate

data class BrameTorModel(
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
    val derivedTraitFormula: DerivedTraitModel?,
    val derivedTraitUnit: DerivedTraitModel?,
    val datasetId: Int,
    val unitId: Int?,
    val measurementTypeId: Int?,
    val datasetDimensionMetaId: Int?,
    val dimensionMetaId: Int?,
    val dimensionsToSelect: List<Any>,
    val trialLimits: List<Any>
) : Model {

    /**
     * Because this is a getter and not a constructor field, a copy() with a different type gives a
     * matching result with no extra step.
     */
    val isChoice: Boolean
        get() = type == MeasurementType2.CHOICE

    val isDate: Boolean
        get() = type == MeasurementType2.DATE

    val isGeo: Boolean
        get() = type == MeasurementType2.GEO
}
