/*
 * Holds the saved filter state for a plot overview and turns it into SQL WHERE fragments with
 * positional parameters. The small helpers answer per-item questions about brameTor selection,
 * dimension values and units. buildWhereClauses reads the plot name, row and column positions and
 * the dataset's dimensions, and returns clauses grouped by kind, each with its parameters. Row and
 * column parameters share one list that holds all row values before any column values, so
 * placeholders only line up if row clauses come before column clauses, each in list order.
 */
package app.plot.filter

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import app.chart.DatasetWithDetails
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import app.models.DimensionMetaModel
import app.models.BrameTorModel
import kotlinx.serialization.Serializable

/**
 * When decoding, viewType and plotOrder are optional and fall back to LINEAR and WALKING_ORDER.
 * The date, view type and plot order use their own serializers.
 */
@Serializable
data class OverviewFilterModel(
    @Serializable(with = LocalDateIso8601Serializer::class) val date: LocalDate?,
    val plotName: String?,
    @Serializable(with = ViewTypeSerializer::class)
    val viewType: ViewType = ViewType.LINEAR,
    @Serializable(with = PlotOrderSerializer::class)
    val plotOrder: PlotOrder = PlotOrder.WALKING_ORDER,
    val orderedHeaderIds: List<String>,
    val visibleHeaderIds: List<String>,
    val selectedScheduledVisitIds: Collection<Int>,
    val selectedBrameTorIds: List<Int>,
    val selectedDimensionIdsPerDimensionMetaId: Map<Int, List<String>>,
    val selectedOptionalDimensionIdsPerDimensionMetaId: Map<Int, List<String>>,
    val selectedUnitSystemId: Int?,
    val selectedUnitIdPerBrameTor: Map<Int, Int>,
    val selectedChoicesPerBrameTor: Map<Int, List<String>>,
    val selectedPlotRows: List<Int>,
    val selectedPlotRowRanges: List<SerializableIntRange>,
    val selectedPlotColumns: List<Int>,
    val selectedPlotColumnRanges: List<SerializableIntRange>,
) {

    /**
     * An empty selection means no filtering, so every brameTor counts as selected.
     */
    fun isBrameTorSelected(brameTorId: Int): Boolean {
        return selectedBrameTorIds.isEmpty() || selectedBrameTorIds.contains(brameTorId)
    }

    /**
     * For a site dimension, a non-null siteIdFilter replaces the saved selection with a
     * one-element list. Otherwise the result is null when the meta id has no entry, and
     * buildWhereClauses skips both null and empty results.
     */
    fun getDimensionValueIds(dimensionMeta: DimensionMetaModel, siteIdFilter: String?): Collection<String>? {
        if (dimensionMeta.isSite && siteIdFilter != null) {
            return listOf(siteIdFilter)
        }
        return selectedDimensionIdsPerDimensionMetaId[dimensionMeta.id]
    }

    /**
     * Returns the selected optional dimension value IDs for the given optional dimension meta. May
     * return null if there's no selection for this dimension meta.
     */
    fun getOptionalDimensionValueIds(
        dimensionMeta: DimensionMetaModel,
    ):  Collection<String>? {
        return selectedOptionalDimensionIdsPerDimensionMetaId[dimensionMeta.id]
    }

    /**
     * Null value means the unit system could not be mapped, which will take other value
     * as reference/selected value instead.
     */
    fun getSelectedUnitId(brameTor: BrameTorModel): Int? {
        // Return null if the unit system can't be mapped to this column
        if (brameTor.unitId == null) return null

        // Return related value from unit system mapping selection, or fallback to reference
        return selectedUnitIdPerBrameTor[brameTor.id]
            ?: brameTor.unitId
    }

    /**
     * Clauses within each list are returned unjoined, so the caller decides how to combine them.
     */
    fun buildWhereClauses(
        databaseInformationProvider: DatabaseInformationProvider,
        tableName: String,
        isCustomerTrial: Boolean,
        datasetWithDetails: DatasetWithDetails,
        siteId: String?,
    ): FilterQueryClauseAndParams {
        val nameClause = mutableListOf<String>()
        val nameParams = mutableListOf<String>()
        val dimensionClause = mutableListOf<String>()
        val dimensionParams = mutableListOf<String>()
        val rowClause = mutableListOf<String>()
        val columnClause = mutableListOf<String>()
        // Both row and column values go into this list, and every value is turned into a string at
        // the end.
        val params = mutableListOf<Any>()

        // A null or blank name adds no name clause.
        if (plotName != null && !plotName.isBlank()) {
            // Backslashes are escaped before % and _, so the backslashes added for those are not
            // doubled. For example, "a_b" becomes "%a\_b%".
            nameClause.add("plot.name LIKE ? ESCAPE '\\'")
            // Wrapping in % matches names that contain plotName anywhere; its own % and _ are escaped.
            nameParams.add("%${plotName.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%")
        }

        // For example, rows [3, 5] give "plot.rowPosition IN (?,?) " with parameters 3 and 5.
        if (selectedPlotRows.any()) {
            rowClause.add(
                "plot.rowPosition IN (" +
                        selectedPlotRows.map { "?" }.joinToString(",") +
                        ") "
            )
            params.addAll(selectedPlotRows);
        }

        // Each range gets its own inclusive BETWEEN clause. For example, 2..4 adds parameters 2
        // and 4 after any IN values.
        selectedPlotRowRanges.forEach {
            rowClause.add("plot.rowPosition BETWEEN ? AND ?")
            params.add(it.range.first)
            params.add(it.range.last)
        }

        if (selectedPlotColumns.any()) {
            columnClause.add(
                "plot.columnPosition IN (" +
                        selectedPlotColumns.map { "?" }.joinToString(",") +
                        ") "
            )
            params.addAll(selectedPlotColumns);
        }

        selectedPlotColumnRanges.forEach {
            columnClause.add("plot.columnPosition BETWEEN ? AND ?")
            params.add(it.range.first)
            params.add(it.range.last)
        }

        // Each pair links a dataset dimension meta, whose internalOrder picks the dim_ column, to
        // its dimension meta, whose id picks the selection.
        datasetWithDetails.datasetDimensionMetaToDimensionMetas.forEach {
            val datasetDimensionMeta = it.first
            val dimensionMeta = it.second
            val dimensionIds = getDimensionValueIds(dimensionMeta, siteId)
            if (!dimensionIds.isNullOrEmpty()) {
                dimensionParams.addAll(dimensionIds);
                // In a customer trial the clause holds two IN lists, so the ids are added twice.
                // For example, ids [a, b] give parameters a, b, a, b for "( t.referenceDimensionId
                // IN (?,?) OR t.dim_2 IN (?,?) )".
                if (isCustomerTrial) {
                    dimensionParams.addAll(dimensionIds);
                }
                val whereClause =
                    "IN (" + dimensionIds.map { "?" }.joinToString(",") + ")"
                var clause = """
                        $tableName.dim_${datasetDimensionMeta.internalOrder} $whereClause 
                    """.trimIndent()
                if (isCustomerTrial) {
                    clause = """
                            ( $tableName.referenceDimensionId $whereClause
                             OR $clause
                            )
                            """.trimIndent()
                }

                dimensionClause.add(clause)
            }
        }

        // The name and dimension clauses keep their own parameter lists, while row and column
        // clauses share locationFilterParams.
        return FilterQueryClauseAndParams(
            plotNameFilterClause = nameClause,
            plotNameFilterParams = nameParams,
            dimensionFilterClause = dimensionClause,
            dimensionFilterParams = dimensionParams,
            rowFilterClause = rowClause,
            columnFilterClause = columnClause,
            locationFilterParams = params.map { it.toString() },
        )
    }
}
