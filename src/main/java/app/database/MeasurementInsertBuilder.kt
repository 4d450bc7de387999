/*
 * Generates SQL for per-trait observation tables: getReference returns the create statement for
 * the table the provider names for an id, and getLabel returns an insert-select that fills that
 * same table from fact rows. Both use the same column names, so the table must exist before the
 * insert runs. Each value comes from the trait's mes_ column, either looked up through
 * measurementChoice or converted through unit.
 */
package app.database

import app.core.Defaults
import app.core.SqlClauses
import app.models.BrameTorModel
import app.models.TableCreationResult

/**
 * Builds the SQL that creates an observation table and the insert-select SQL that copies
 * measurement values from the fact table into it.
 */
class MeasurementInsertBuilder(
    private val databaseInformationProvider: Defaults,
    private val observationTableInformationProvider: TableInformationProvider
) :
    ReferenceResolver {
    private val varcharType = "varchar"
    private val integerType = "integer"

    private val valueColumn = "value"
    private val dummyColumn = "dummy"
    private val referenceDimensionIdColumn = "referenceDimensionId"
    private val visitIdColumn = "visitId"
    private val factIdColumn = "factId"
    private val datasetIdColumn = "datasetId"

    /**
     * The 64 dim_ varchar columns; both the create and the insert take their names from this one
     * list, so they stay aligned.
     */
    private val dimensionColumns: List<Pair<String, String>> =
        (0 until 64).map {
            "dim_$it" to varcharType
        }

    /**
     * Null dimensions become empty strings, in the same order as dimensionColumns.
     */
    private fun coalescedDimensions(): List<String> {
        return dimensionColumns.map { "coalesce(${it.first}, '')" }
    }

    private fun columnName(it: Pair<String, String>): CharSequence {
        return it.first
    }

    /**
     * Non-choice values are converted when a unit row matched, e.g. raw 20, offset 0 and factor 2
     * give 40; without a unit the raw value passes through unchanged.
     */
    private fun measurementValueExpression(brameTor: BrameTorModel): String {
        val measurementTableName = measurementTableName(brameTor)
        return if (brameTor.isChoice) {
            "(select measurementChoice.value)"
        } else {
            "case when unit.id is not null then " +
                    "(cast($measurementTableName as real) - unit.conversionOffset) * unit.conversionFactor " +
                    "else $measurementTableName end"
        }
    }

    private fun createTableSql(
        tableName: String,
        columns: List<Pair<String, String>>,
    ): String {
        return "create table if not exists $tableName (" +
                columns.joinToString(", ") {
                    "${it.first} ${it.second}"
                } +
                ");"
    }

    /**
     * E.g. internalOrder 3 gives the fact column mes_3.
     */
    private fun measurementTableName(brameTor: BrameTorModel) =
        "mes_${brameTor.internalOrder}"

    override fun getReference(id: Int): TableCreationResult {
        val tableName = observationTableInformationProvider.getTableName(id)
        // Fixed columns come first, then the 64 dimension columns; if a table with that name
        // already exists, it is left as it is.
        val sql = createTableSql(
            tableName, listOf(
                valueColumn to varcharType,
                dummyColumn to integerType,
                referenceDimensionIdColumn to varcharType,
                visitIdColumn to varcharType,
                factIdColumn to varcharType,
                datasetIdColumn to integerType,
            ) + dimensionColumns)
        return TableCreationResult(tableName, sql)
    }

    override fun getLabel(
        referencedBrameTor: BrameTorModel,
    ): String {
        // Only choice traits join measurementChoice, matching the raw value to its id.
        val join = if (referencedBrameTor.isChoice) {
            SqlClauses.subqueryClause(
                "measurementChoice",
                listOf(
                    measurementTableName(referencedBrameTor) to "measurementChoice.id"
                )
            )
        } else {
            ""
        }
        val unit = SqlClauses.subqueryClause(
            "unit",
            listOf("id" to "fact.mes_unit_${referencedBrameTor.internalOrder}")
        )
        // The column list and the select list must line up one to one, with the constant 1 filling
        // dummy and fact.id filling factId; changing either side alone would put data in the wrong
        // columns.
        return "insert into ${observationTableInformationProvider.getTableName(referencedBrameTor.id)} " +
                "( $valueColumn , ${
                    dimensionColumns.joinToString(
                        ", ", postfix = ", ", transform = this::columnName
                    )
                }$dummyColumn, $referenceDimensionIdColumn, " +
                "$visitIdColumn, $factIdColumn, $datasetIdColumn )" +
                "select " +
                "${measurementValueExpression(referencedBrameTor)}, " +
                "${coalescedDimensions().joinToString(", ", postfix = ",")}" +
                "1, coalesce($referenceDimensionIdColumn, ''), $visitIdColumn, fact.id, " +
                "$datasetIdColumn from fact left $unit $join ;"
    }
}
