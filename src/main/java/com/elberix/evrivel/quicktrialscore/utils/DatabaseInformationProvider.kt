/*
 * Declares the table and column names that code uses to address the database. Members without a
 * getter must be supplied by each implementation. The rest carry defaults that an implementation
 * may override. The pattern members hold name fragments rather than full column names.
 */
package com.elberix.evrivel.quicktrialscore.utils

interface DatabaseInformationProvider {

    /**
     * Members from here through daysOffsetFieldName have no default, so every implementation must
     * provide them.
     */
    val idFieldName: String
    val baseDateFieldName: String
    val scheduledVisitTableName: String
    val brameTorTableName: String
    val datasetDimensionMetaTableName: String
    val dimensionMetaTableName: String
    val scheduledVisitObservationTableName: String
    val traitLimitTableName: String
    val datasetDimensionMetaLimitTableName: String
    val brameTorIdFieldName: String
    val unitConversionFactorFieldName: String
    val unitConversionOffsetFieldName: String
    val referenceDimensionFieldName: String
    val dimensionMetaIdFieldName: String
    val scheduledVisitIdFieldName: String
    val datasetDimensionMetaIdFieldName: String
    val datasetDimensionMetaUseForPlotFieldName: String
    val internalOrderFieldName: String
    val minVisitsFieldName: String
    val trialScheduledPlantingDateFieldName: String
    val trialPlotAreaFieldName: String
    val useForPlantingDateFieldName: String
    val daysAfterPlantingFieldName: String
    val daysOffsetFieldName: String
    /**
     * From here on, every member has a default getter except treatmentFactorTableName.
     */
    val trialTableName: String
        get() = "trial"
    val trialIdFieldName: String
        get() = "trial_id"

    val datasetTableName: String
        get() = "dataset"
    val datasetIdFieldName: String
        get() = "dataset_id"

    val dimensionTableName: String
        get() = "dimension"
    val dimensionIdFieldName: String
        get() = "dimension_id"

    val visitTableName: String
        get() = "visit"
    val visitIdFieldName: String
        get() = "visit_id"

    val treatmentTableName: String
        get() = "treatment"
    /**
     * This is the only abstract member in the defaulted block, so implementations must still
     * supply it.
     */
    val treatmentFactorTableName: String
    val treatmentIdFieldName: String
        get() = "treatment_id"

    val factTableName: String
        get() = "fact"

    val plotTableName: String
        get() = "plot"
    val plotLengthFieldName: String
        get() = "length"

    val cropIdFieldName: String
        get() = "crop_id"
    val partnerIdFieldName: String
        get() = "partner_id"
    val siteIdFieldName: String
        get() = "site_id"
    val nameFieldName: String
        get() = "name"
    val typeFieldName: String
        get() = "type"
    /**
     * The backticks are part of the value, because order is a reserved SQL word. The string can be
     * placed into query text as is, but it will not equal a bare column name read back from the
     * database.
     */
    val orderFieldName: String
        get() = "`order`"
    val customerIdFieldName: String
        get() = "customer_id"
    val deletedFieldName: String
        get() = "deleted"
    val disabledFieldName: String
        get() = "disabled"

    val siteTableName: String
        get() = "site"

    val unitTableName: String
        get() = "unit"

    val attributeChoiceTableName: String
        get() = "attributeChoice"

    val measurementChoiceTableName: String
        get() = "measurementChoice"
    val measurementChoiceValueFieldName: String
        get() = "value"
    val brameTorDerivedFieldName: String
        get() = "derived"

    val codeFieldName: String
        get() = "code"
    val requiredFieldName: String
        get() = "required"
    val optionalFieldName: String
        get() = "optional"

    /**
     * Every string starting with "mes_unit_" also starts with "mes_". A check against this value
     * alone cannot tell measurement columns from unit columns, so the unit pattern has to be
     * tested first.
     */
    val measurementsFieldsPattern: String
        get() = "mes_"
    val measurementUnitFieldsPattern: String
        get() = "mes_unit_"
    val attributeFieldsPattern: String
        get() = "attr_"
    /**
     * dimensionMetaSlugFieldName below is a plain column name, not a fragment like these patterns.
     */
    val dimensionFieldsPattern: String
        get() = "dim_"
    val dimensionMetaSlugFieldName: String
        get() = "slug"

}
