/*
 * Gives the core's SQL builders the names of the shared store's tables and columns. Each property
 * is a getter that returns a fixed string, so every read yields the same name.
 * SharedDatabaseWrapper runs the SQL built from these names on the app's SqlDriver. A name here
 * that differs from the shared schema makes the statements that use it fail when they run, not
 * when the provider is built.
 */
package com.belvania.fieldtrials.backend.db

import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider

/**
 * The shared store's table and column names (AppDatabase2's schema, shared-db.db) for the core's SQL, as
 * AndroidDatabaseInformationProvider gives OrmLite's. Table names match OrmLite's up to case.
 */
class SharedDatabaseInformationProvider : DatabaseInformationProvider {

    /**
     * Each table name is written in the shared schema's case. The class note says OrmLite's table
     * names differ from these only in case.
     */
    override val datasetDimensionMetaTableName: String get() = "DatasetDimensionMeta"
    override val datasetDimensionMetaLimitTableName: String get() = "DatasetDimensionMetaLimit"
    override val dimensionMetaTableName: String get() = "DimensionMeta"
    override val scheduledVisitObservationTableName: String get() = "ScheduledVisitObservation"
    override val scheduledVisitTableName: String get() = "ScheduledVisit"
    override val brameTorTableName: String get() = "BrameTor"
    override val traitLimitTableName: String get() = "TrialLimit"
    override val treatmentFactorTableName: String get() = "TreatmentFactor"

    /**
     * The key column here is "id", while the OrmLite models key their rows by "_id" (see
     * AbstractModelWithId). Queries built from this provider therefore read the shared store's key
     * column, not OrmLite's.
     */
    override val idFieldName: String get() = "id"
    override val unitConversionOffsetFieldName: String get() = "conversionOffset"
    override val unitConversionFactorFieldName: String get() = "conversionFactor"
    override val referenceDimensionFieldName: String get() = "referenceDimensionId"
    override val scheduledVisitIdFieldName: String get() = "scheduledVisitId"
    override val dimensionMetaIdFieldName: String get() = "dimensionMetaId"
    override val datasetDimensionMetaIdFieldName: String get() = "datasetDimensionMetaId"
    override val datasetDimensionMetaUseForPlotFieldName: String get() = "shouldBeUsedForPlot"
    override val internalOrderFieldName: String get() = "internalOrder"
    override val brameTorIdFieldName: String get() = "brameTorId"
    override val minVisitsFieldName: String get() = "minVisitsCount"
    override val trialScheduledPlantingDateFieldName: String get() = "scheduledPlantingDate"
    override val trialPlotAreaFieldName: String get() = "squareMetersPerPlot"
    override val useForPlantingDateFieldName: String get() = "shouldBeUsedForPlantingDate"
    override val daysAfterPlantingFieldName: String get() = "daysAfterPlanting"
    override val daysOffsetFieldName: String get() = "daysOffset"
    /**
     * This names an id column (baseDateId) that refers to the base date, not a column holding the
     * date itself.
     */
    override val baseDateFieldName: String get() = "baseDateId"

    // The interface's defaults are OrmLite's foreign keys and flags; the shared schema names them so.
    override val trialIdFieldName: String get() = "trialId"
    /**
     * Foreign keys take the form <entity>Id; for example, the dataset reference is read from the
     * datasetId column.
     */
    override val datasetIdFieldName: String get() = "datasetId"
    override val dimensionIdFieldName: String get() = "dimensionId"
    override val visitIdFieldName: String get() = "visitId"
    override val treatmentIdFieldName: String get() = "treatmentId"
    override val cropIdFieldName: String get() = "cropId"
    override val partnerIdFieldName: String get() = "partnerId"
    override val siteIdFieldName: String get() = "siteId"
    override val customerIdFieldName: String get() = "customerId"
    /**
     * Flags take the form is<Name>; for example, the deleted state is read from the isDeleted
     * column.
     */
    override val deletedFieldName: String get() = "isDeleted"
    override val disabledFieldName: String get() = "isDisabled"
    override val requiredFieldName: String get() = "isRequired"
    override val optionalFieldName: String get() = "isOptional"
    override val brameTorDerivedFieldName: String get() = "isDerived"
}
