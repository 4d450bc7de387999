/*
 * Generates the SQL that copies one measurement's values from the fact table into its own
 * reference table, named from the measurement id. Column names for that table are read once at
 * construction from ObservationReferenceTableInformationProvider. Source table and field names
 * come from DatabaseInformationProvider. The creation query and the insert query both derive the
 * table name through getObservationReferenceTableName, so the insert only works once the table
 * exists. Values are resolved during the copy: choice-type measurements take the choice table's
 * value, and other values are converted through a matching unit row when one joins.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.TableCreationResult
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider

class DefaultObservationReferenceHandler(
    private val databaseInformationProvider: DatabaseInformationProvider,
    tableInformationProvider: ObservationReferenceTableInformationProvider
) : ObservationReferenceHandler {

    /**
     * The source column is the measurement field pattern followed by internalOrder, so a pattern p
     * with order 3 gives p3.
     */
    private val BrameTorModel.originalMeasurementField
        get() = "${databaseInformationProvider.measurementsFieldsPattern}$internalOrder"

    private val tableValueFieldName = tableInformationProvider.valueColumnName

    private val tableJoinFieldName = tableInformationProvider.joinColumnName

    private val tableReferenceDimensionIdFieldName = tableInformationProvider.referenceDimensionIdColumnName

    private val tableVisitIdFieldName = tableInformationProvider.visitIdColumnName

    private val tableFactIdFieldName = tableInformationProvider.factIdColumnName

    private val tableDatasetIdFieldName = tableInformationProvider.datasetIdColumnName

    private val tableDimensionFieldPattern = tableInformationProvider.dimensionColumnsPattern

    private val maxSupportedDimensionIndex = tableInformationProvider.maxSupportedDimension

    /**
     * maxSupportedDimension is inclusive, so a value of 4 yields five columns, suffixed 0 to 4.
     */
    private val tableDimensionFields = (0..maxSupportedDimensionIndex).map { i -> "$tableDimensionFieldPattern$i" }

    private fun getMeasurementSelectClause(referencedBrameTor: BrameTorModel): String {
        val originalMeasurementField: String =
            referencedBrameTor.originalMeasurementField
        val unitTableName = databaseInformationProvider.unitTableName
        if(referencedBrameTor.isChoiceType) {
            // This reads the choice value column. It depends on the choice join that
            // getInsertAggregatedDataQuery adds for choice-type metas.
            return "(select ${databaseInformationProvider.measurementChoiceTableName}.${databaseInformationProvider.measurementChoiceValueFieldName})"
        }
        // When a unit row matched, the value is (raw − offset) × factor. For example, raw 50,
        // offset 32 and factor 0.5 give 9. Without a unit row, the raw field passes through
        // uncast.
        return "case when $unitTableName.${databaseInformationProvider.idFieldName} is not null " +
                "then (cast($originalMeasurementField as real)" +
                " - $unitTableName.${databaseInformationProvider.unitConversionOffsetFieldName}) * $unitTableName.${databaseInformationProvider.unitConversionFactorFieldName} " +
                "else $originalMeasurementField end"
    }

    private fun getDimensionColumnSelectClauses(): List<String> {
        // The same 0..max range as tableDimensionFields keeps the select list aligned with the
        // insert column list. A null source dimension is stored as an empty string.
        return (0..maxSupportedDimensionIndex).map { i ->
            "coalesce(${databaseInformationProvider.dimensionFieldsPattern}$i , '') as $tableDimensionFieldPattern$i"
        }

    }

    private fun getObservationReferenceTableName(referencedBrameTorId: String): String {
        // The id is placed into the name as given.
        return "observation_reference_$referencedBrameTorId"
    }

    override fun getAggregatedTableCreationQuery(brameTorId: String): TableCreationResult {
        val tableName = getObservationReferenceTableName(referencedBrameTorId = brameTorId)
        // Every column is varchar except the join column, which is integer. Converted numeric
        // values are stored in the varchar value column.
        val query = "create table if not exists $tableName($tableValueFieldName varchar, ${
            tableDimensionFields.joinToString(", ") { "$it varchar" }}, $tableJoinFieldName integer, " +
                "$tableReferenceDimensionIdFieldName varchar, $tableVisitIdFieldName varchar, $tableFactIdFieldName varchar, $tableDatasetIdFieldName varchar );"
        return TableCreationResult(
            tableName, query
        )
    }

    override fun getInsertAggregatedDataQuery(
        referencedBrameTor: BrameTorModel
    ): String {
        val factTableName = databaseInformationProvider.factTableName
        val unitTableName = databaseInformationProvider.unitTableName
        val measurementChoiceTableName = databaseInformationProvider.measurementChoiceTableName
        val idFieldName = databaseInformationProvider.idFieldName
        val visitIdFieldName = databaseInformationProvider.visitIdFieldName
        val datasetIdFieldName = databaseInformationProvider.datasetIdFieldName
        // This is an inner join, so for choice-type metas, fact rows whose field matches no choice
        // row are not copied. Other metas use no choice join.
        val choiceJoin = if(referencedBrameTor.isChoiceType) "join $measurementChoiceTableName on ${referencedBrameTor.originalMeasurementField} = $measurementChoiceTableName.${idFieldName}" else ""
        // The select order must match the column list: value, dimensions, join, reference
        // dimension, visit, fact id, dataset. The join column is always 1. The left join on the
        // unit table keeps fact rows that have no unit. There is no where clause, so every fact
        // row that passes the joins is copied.
        return "insert into ${getObservationReferenceTableName(referencedBrameTorId = referencedBrameTor.id)} " +
                "( $tableValueFieldName " +
                ", ${tableDimensionFields.joinToString(", ")}" +
                ", $tableJoinFieldName" +
                ", $tableReferenceDimensionIdFieldName" +
                ", $tableVisitIdFieldName" +
                ", $tableFactIdFieldName" +
                ", $tableDatasetIdFieldName )" +
                "select ${getMeasurementSelectClause(referencedBrameTor)} as $tableValueFieldName, " +
                "${getDimensionColumnSelectClauses().joinToString(", ")}, " +
                "1 as $tableJoinFieldName, " +
                "coalesce(${databaseInformationProvider.referenceDimensionFieldName}, '') as $tableReferenceDimensionIdFieldName, " +
                "$visitIdFieldName $tableVisitIdFieldName, " +
                "$factTableName.$idFieldName as $tableFactIdFieldName, " +
                "$datasetIdFieldName $tableDatasetIdFieldName " +
                "from $factTableName " +
                "left join $unitTableName " +
                "on $unitTableName.$idFieldName = $factTableName.${databaseInformationProvider.measurementUnitFieldsPattern}${referencedBrameTor.internalOrder} $choiceJoin ;"
    }
}
