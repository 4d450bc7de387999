/*
 * Supplies Android table and column names by implementing every DatabaseInformationProvider member
 * that has no default. Members with defaults, such as trialTableName and trialIdFieldName, are not
 * overridden here, so they keep the interface values. Each getter returns a fixed string literal,
 * so every read yields the same name.
 */
package com.elberix.evrivel.quicktrialscore.utils

/**
 * Implementations of this kind can differ only in the abstract names, because the shared defaults
 * live in the interface.
 */
class AndroidDatabaseInformationProvider : DatabaseInformationProvider {

    override val datasetDimensionMetaTableName: String get() = "datasetDimensionMeta"
    override val datasetDimensionMetaLimitTableName: String get() = "ddmLimitTo"
    override val dimensionMetaTableName: String get() = "dimensionMeta"
    override val scheduledVisitObservationTableName: String get() = "scheduledVisitObservation"
    override val scheduledVisitTableName: String get() = "scheduledVisit"
    override val brameTorTableName: String get() = "brameTor"
    override val traitLimitTableName: String get() = "trialLimitTo"
    override val treatmentFactorTableName: String get() = "treatmentFactor"

    /**
     * The primary-key column is named "_id", unlike the "_id"-suffixed names below, which carry a
     * table name in front.
     */
    override val idFieldName: String get() = "_id"
    override val unitConversionOffsetFieldName: String get() = "conversionOffset"
    override val unitConversionFactorFieldName: String get() = "conversionFactor"
    override val referenceDimensionFieldName: String get() = "referenceDimId"
    /**
     * Built from scheduledVisitTableName's value plus "_id"; brameTor_id and dimensionMeta_id
     * follow the same pattern.
     */
    override val scheduledVisitIdFieldName: String get() = "scheduledVisit_id"
    override val dimensionMetaIdFieldName: String get() = "dimensionMeta_id"
    override val datasetDimensionMetaIdFieldName: String get() = "datasetDimensionMeta_id"
    override val datasetDimensionMetaUseForPlotFieldName: String get() = "useForPlot"
    override val internalOrderFieldName: String get() = "internalOrder"
    override val brameTorIdFieldName: String get() = "brameTor_id"
    override val minVisitsFieldName: String get() = "nMinVisits"
    override val trialScheduledPlantingDateFieldName: String get() = "scheduledPlantingDate"
    override val trialPlotAreaFieldName: String get() = "squareMetersPerPlot"
    override val useForPlantingDateFieldName: String get() = "useForPlantingDate"
    override val daysAfterPlantingFieldName: String get() = "daysAfterPlanting"
    override val daysOffsetFieldName: String get() = "daysOffset"
    override val baseDateFieldName: String get() = "baseDate_id"

}
