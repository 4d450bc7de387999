/*
 * Holds one dataset measurement's metadata as an immutable record and derives two type flags by
 * comparing its type string with the companion constants.
 */
package com.elberix.evrivel.quicktrialscore.models

/**
 * Metadata for a measurement of a dataset, it's used to define the type of data to be collected
 */
data class BrameTorModel(
    val id: String,
    val code: String,
    val datasetId: String,
    val name: String,
    val order: Int,
    val internalOrder: Int,
    val type: String,
    val unitId: String?,
    val measurementTypeId: String?,
    val datasetDimensionMetaId: String?,
    val helpText: String?,
    val dimensionMetaId: String?,
    val limitTo: List<String>,
    val allowCreateDimension: Boolean,
    val autoFill: Boolean,
    val useForPlantingDate: Boolean,
    val disableGpsPrecisionCheck: Boolean,
    val derived: Boolean,
    val derivedTraitFormula: DerivedTraitModel?,
    val derivedTraitUnit: DerivedTraitModel?
) {
    /**
     * Set once at construction; the comparison is exact and case-sensitive, so "Choice" gives
     * false.
     */
    val isChoiceType: Boolean = type == CHOICE_TYPE
    val isDateType: Boolean = type == DATE_TYPE

    companion object {
        /**
         * Any type other than these two leaves both flags false.
         */
        const val CHOICE_TYPE = "choice"
        const val DATE_TYPE = "date"
    }
}
