/*
 * Builds SQL text that computes a derived trait from a tree of DerivedTraitModel nodes, producing
 * one query per scheduled visit internal order of the measurement being resolved. resolve looks up
 * the target dataset and formula and calls buildCteQuery, which gets a QueryPart from
 * buildOperationQuery, assembles it into one select and, at top level, wraps it in a CTE filtered
 * by visit and site placeholders. buildOperationQuery dispatches on the node kind; its builders
 * recurse through buildOperandQuery, which can call buildCteQuery again for nested nodes or
 * derived measurements. Every subquery exposes the same column names (value, dummy, dim_<metaId>,
 * visitId, factId, datasetId, referenceDimensionId), so buildJoinCondition and buildOperandSelects
 * can line up rows of subqueries that were built independently. No state is kept between calls
 * besides the injected collaborators.
 */
package app.database

import app.core.Defaults
import app.core.SqlClauses
import app.data2.StudyLookup
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DerivedTraitModel
import app.models.DimensionAttributeReferenceModel
import app.models.BrameTorModel
import app.models.ObservationReferenceModel
import models.isAggregateOperator
import models.isBetweenOperator
import models.isCalculationOperator
import models.isCoalesceOperator
import models.isConst
import models.isPlotArea
import models.isPlotDimensionAttribute
import models.isPlotLength
import models.isPlotOperation
import models.isReferenceDate
import models.isTrialOperation
import models.isUnit
import models.isUnitConversion
import models.isVariable

/**
 * Holds no mutable state; the table provider maps a measurement data type to its table name, the
 * placeholder provider supplies the bound-parameter text for the visit and site filters, and the
 * unit parser resolves unit names and conversions.
 */
internal class DerivedTraitQueryBuilder(
    private val tableInformationProvider: TableInformationProvider,
    private val databaseInformationProvider: Defaults,
    private val placeholderProvider: PlaceholderProvider,
    private val unitParser: UnitParser,
) : MetadataResolver {
    /**
     * Every subquery aliases its computed result to this name, so a parent can refer to it as
     * lhs.value, rhs.value, val.value or target.value without knowing how the child was built.
     */
    private val valueColumn = "value"
    /**
     * Raw tables store dimensions as dim_<internalOrder>; buildVariableQuery re-aliases them as
     * dim_<metaId>, so datasets that place the same dimension at different internal orders still
     * join on equal column names.
     */
    private val dimensionColumnPrefix = "dim_"
    /**
     * Constant and unit subqueries select 1 under this name; every join condition starts with
     * equality on it, so operands with nothing else to match still have a join key.
     */
    private val dummyColumn = "dummy"
    /**
     * Its presence among the output aliases decides whether the top-level CTE adds the visit
     * placeholder filter.
     */
    private val visitIdColumn = "visitId"
    private val factIdColumn = "factId"
    private val datasetIdColumn = "datasetId"
    /**
     * Selected by observation and plot subqueries; buildJoinCondition compares it across operands
     * when both carry native facts, and buildCteQuery reports whether it is among the output
     * columns.
     */
    private val referenceDimensionIdColumn = "referenceDimensionId"

    /**
     * columnName is an SQL expression or a literal and alias is the output name; merging and
     * de-duplication of selects compare only the alias.
     */
    private data class QuerySelectClause(val columnName: String, val alias: String)

    /**
     * One select under construction: tableAlias names the main source used to prefix group-by
     * columns, calculationClause becomes the value expression, and fromClause, joinClause and
     * groupClause are pasted verbatim in that order.
     */
    private data class QueryPart(
        val tableAlias: String,
        val calculationClause: String,
        val selectClauses: List<QuerySelectClause>,
        val fromClause: String,
        val joinClause: String? = null,
        val groupClause: String? = null
    )

    /**
     * Returns the SQL, the ordered output column names and whether any select is aliased
     * referenceDimensionId. Nested calls pass no unit and both flags false and get back a plain
     * select; only resolve asks for the CTE and plot-join wrapping.
     */
    private fun buildCteQuery(
        derivedTraitModel: DerivedTraitModel,
        targetDataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup,
        unit: DerivedTraitModel?,
        hasReferenceDimension: Boolean,
        referenceToPlotDimension: Boolean,
    ): Triple<String, List<String>, Boolean> {
        /**
         * The site dimension must exist both in the study and in the target dataset, or this
         * throws; the check runs for nested calls too, even though only the CTE wrapping uses the
         * site column.
         */
        val siteDimension = studyLookup.getDimensionMetas().find { it.isSite }
            ?: throw IllegalStateException("site dimension meta not found")
        val site = studyLookup.getDatasetDimensionMetas(targetDataset.id).find { it.metaId == siteDimension.id }
            ?: throw IllegalStateException("dataset dimension meta for site dimension meta not found for dataset with id: ${targetDataset.id}")
        /**
         * buildOperationQuery returns null for node kinds it does not handle, such as a bare
         * constant or unit, so such a node at formula root ends here with an exception.
         */
        val parts = buildOperationQuery(
            derivedTraitModel, targetDataset, targetInternalOrders, targetInternalOrder, studyLookup
        ) ?: throw IllegalArgumentException("error getting query parts")

        /**
         * With a unit model and a conversion from the parser, the value is divided by the factor
         * and the offset, or 0, is added, and the parser's join clause is appended. Example: a
         * clause yielding 50 with factor 10 and no offset gives ((50) / 10) + 0 = 5. Without a
         * unit or a conversion the clause is only parenthesised and no join is added.
         */
        val calculationPart = unit?.let {
            val unitConv = unitParser.getUnitConversion(
                studyLookup,
                unit,
                "u",
                true
            )
            unitConv?.let {
                val unitPrefix = unitConv.conversionOffset ?: "0"
                "(((${parts.calculationClause}) / ${unitConv.conversionFactor}) + $unitPrefix)" to unitConv.joinClause
            } ?: ("(${parts.calculationClause})" to "")
        } ?: ("(${parts.calculationClause})" to "")

        val (calculationClause, unitClause) = calculationPart
        val allColumns = parts.selectClauses.map { it.alias }
        /**
         * Pulls the metaId out of each dim_ alias, so dim_12 yields 12; the ids decide which
         * dimensions the plot join compares.
         */
        val dimensionColumnRegex = (dimensionColumnPrefix + "(\\d+)").toRegex()
        val referenceDimIds =
            allColumns.mapNotNull { dimensionColumnRegex.find(it)?.groupValues?.get(1)?.toInt() }

        /**
         * Select clauses keep their list order, and allColumns is taken from the same list, so the
         * returned column names line up with the SQL's output columns.
         */
        val selectPart = parts.selectClauses.joinToString(", ") { "${it.columnName} as ${it.alias}" }
        val joinPart = parts.joinClause ?: ""
        val groupClause = parts.groupClause ?: ""

        /**
         * The value column always comes first, then the select clauses; missing join, unit or
         * group fragments leave only blank spaces in the text.
         */
        val query =
            "select $calculationClause as $valueColumn, $selectPart from ${parts.fromClause} $joinPart $unitClause $groupClause"

        // wraps the query in a CTE that drops empty values and filters by the visit and site placeholders
        val finalQuery = if (referenceToPlotDimension) {
            // Joins the plot table for the same trial on every dimension that both the plot
            // dataset and the target dataset have and that appears among the output columns.
            // Example: plot dataset has meta 5 at internal order 2 and the output has dim_5,
            // giving plot.dim_2 = CTE.dim_5. Deleted plots are excluded.
            val plotJoin = if (hasReferenceDimension) {
                val trialId = studyLookup.getTrialId(targetDataset.id)
                    ?: throw IllegalArgumentException("invalid trial")
                val plotDataset =
                    studyLookup.getPlotDataset(trialId) ?: throw IllegalArgumentException("invalid plot dataset")
                val plotDimensionMap =
                    studyLookup.getDatasetDimensionMetas(plotDataset.id).associate { it.metaId to it.internalOrder }
                val datasetDimensionMap =
                    studyLookup.getDatasetDimensionMetas(targetDataset.id).associate { it.metaId to it.internalOrder }
                        .filterKeys { it in referenceDimIds }
                // Keys on both maps are metaIds; each plot value is the plot's internal order,
                // which names the raw plot column, while the CTE side uses the metaId alias.
                val plotOnConditions =
                    plotDimensionMap.filterKeys { it in datasetDimensionMap.keys }.map {
                        "plot.$dimensionColumnPrefix${it.value} = CTE.$dimensionColumnPrefix${it.key}"
                    }.joinToString(" and ").let {
                        // Keeps the trial condition alone when no dimension is shared, rather than
                        // leaving a dangling and.
                        if (it.isEmpty()) "" else " and $it"
                    }
                "join plot on plot.trialId = $trialId $plotOnConditions and plot.isDeleted = 0"
            } else {
                ""
            }

            // A placeholder filter is only added when its column is among the output, so the SQL
            // never names a column the CTE lacks; callers must bind placeholders only for the
            // filters present.
            val whereConditions = mutableListOf<String>()
            if (allColumns.contains(visitIdColumn))
                whereConditions.add("CTE.$visitIdColumn in (${placeholderProvider.getVisitPlaceholder()})")
            // The site column is looked up by the site dimension's metaId, matching the
            // dim_<metaId> aliases of the inner query.
            val siteColumn = dimensionColumnPrefix + site.metaId
            if (allColumns.contains(siteColumn))
                whereConditions.add("CTE.$siteColumn in (${placeholderProvider.getSitePlaceholder()})")

            // The leading and is needed because the conditions follow the fixed value is not null
            // test.
            val whereClause =
                if (whereConditions.isEmpty()) "" else " and " + whereConditions.joinToString(" and ")

            // Rows with a null value are dropped here; with the plot join, plot.id is appended
            // after all CTE columns.
            val initialQuery = "select ${
                if (hasReferenceDimension) "CTE.*, plot.id" else "CTE.*"
            } from CTE $plotJoin where $valueColumn is not null $whereClause"

            "with CTE as ($query)$initialQuery"
        } else {
            // Nested callers embed this plain select as a parenthesised subquery, so no CTE or
            // filters are added here.
            query
        }

        /**
         * Mirrors the final select order: value, the select aliases, then plotId for the plot.id
         * column appended in the CTE form.
         */
        val columnsToUse = (listOf(valueColumn) + allColumns).let {
            if (hasReferenceDimension) it + "plotId" else it
        }

        /**
         * The flag tells a parent operand that this subquery carries referenceDimensionId, which
         * enables the fact-matching join condition.
         */
        return Triple(
            finalQuery,
            columnsToUse,
            parts.selectClauses.any { it.alias == referenceDimensionIdColumn }
        )
    }

    /**
     * Maps each scheduled visit internal order of the measurement to its SQL and column list; no
     * internal orders give an empty map, and repeated orders keep the last entry.
     */
    override fun resolve(
        brameTor: BrameTorModel,
        dataProvider: StudyLookup
    ): Map<Int, Pair<String, List<String>>> {
        val targetDataset = dataProvider.getTargetDataset(brameTor)
            ?: throw IllegalArgumentException("invalid target dataset")
        val derivedTraitFormula =
            brameTor.derivedTraitFormula ?: throw IllegalArgumentException("derived trait formula can not be null")
        // The whole collection is passed down alongside each single order, because arithmetic
        // operands build a not-in filter from all of them.
        val plotInternalOrders = dataProvider.getScheduledVisitInternalOrders(brameTor)

        return plotInternalOrders.map { plotInternalOrder ->
            val unit = brameTor.derivedTraitModelUnit()
            // The top-level call always asks for the plot join and the CTE wrapping; the third
            // element of the triple is dropped.
            plotInternalOrder to buildCteQuery(
                derivedTraitFormula,
                targetDataset,
                plotInternalOrders,
                plotInternalOrder,
                dataProvider,
                unit,
                hasReferenceDimension = true,
                referenceToPlotDimension = true
            ).let { it.first to it.second }
        }.associate { it }
    }

    /**
     * Returns the SQL, whether it already restricts visits, and whether it exposes native fact
     * columns. Variables report their own flags; constants and units report true and false; nested
     * expressions report true plus the flag from buildCteQuery.
     */
    private fun buildOperandQuery(
        derivedTraitModel: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup,
    ): Triple<String, Boolean, Boolean> {
        return if (derivedTraitModel.isVariable()) {
            buildVariableQuery(derivedTraitModel, studyLookup, dataset, targetInternalOrders, targetInternalOrder)
        } else if (derivedTraitModel.isConst) {
            // The value is interpolated into the SQL as written, so a const node needs a non-null
            // value.
            if (derivedTraitModel.constValue == null)
                throw IllegalArgumentException("const value should not be null")

            // Produces a single row, for example select 5 as value, 1 as dummy, which joins to any
            // operand on the dummy column.
            Triple(
                "select ${derivedTraitModel.constValue} as $valueColumn, 1 as $dummyColumn",
                true,
                false
            )
        } else if (derivedTraitModel.isUnitConversion || derivedTraitModel.isUnit) {
            // The unit's value is 1 * factor + offset read from its unit row; single quotes in the
            // name are doubled to form an SQL string literal, so a name O'x becomes 'O''x'.
            val unitName =
                unitParser.getUnitName(derivedTraitModel)
                    ?: throw IllegalArgumentException("unable to get unit name for ${derivedTraitModel}")

            Triple(
                "select (1 * ${castToReal("unit.conversionFactor")} + ${castToReal("unit.conversionOffset")}) as $valueColumn, 1 as $dummyColumn from unit where unit.name = '${unitName.replace("'", "''")}' ",
                true,
                false
            )
        } else {
            // Any other node is built as a full nested select without unit conversion or plot
            // wrapping.
            val operationQuery = buildCteQuery(
                derivedTraitModel,
                dataset,
                targetInternalOrders,
                targetInternalOrder,
                studyLookup,
                null,
                false,
                false
            )
            Triple(
                operationQuery.first,
                true,
                operationQuery.third
            )
        }
    }

    /**
     * Resolves the referenced measurement within the trial of the given dataset; a derived
     * measurement is expanded recursively from its own formula and target dataset, otherwise raw
     * rows are read from the table for its data type.
     */
    private fun buildVariableQuery(
        derivedTraitModel: DerivedTraitModel,
        studyLookup: StudyLookup,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
    ): Triple<String, Boolean, Boolean> {
        val observationRef = derivedTraitModel.observationReference
            ?: throw IllegalArgumentException("observation reference can not be null for var operation")

        val trialId = studyLookup.getTrialId(dataset.id)
            ?: throw IllegalArgumentException("trial id should not be null")

        val referencedBrameTor =
            studyLookup.getBrameTor(observationRef.brameTorCode, trialId)
                ?: throw IllegalArgumentException("referenced measurement meta not found")

        // The expanded formula counts as visit-restricted (second flag true) so arithmetic adds no
        // not-in visit filter on this side.
        if (referencedBrameTor.isDerived) {
            val referenceDerivedTraitFormula =
                referencedBrameTor.derivedTraitFormula
                    ?: throw IllegalArgumentException("formula is null for referenced derived trait")
            val targetForOperand =
                studyLookup.getTargetDataset(referencedBrameTor)
                    ?: throw IllegalArgumentException("invalid target dataset for referenced derived trait")
            return buildCteQuery(
                referenceDerivedTraitFormula,
                targetForOperand,
                targetInternalOrders,
                targetInternalOrder,
                studyLookup,
                null,
                false,
                false
            ).let { Triple(it.first, true, it.third) }
        }

        // The table holding observations is chosen purely by the referenced measurement's data
        // type.
        val tableName =
            tableInformationProvider.getTableName(referencedBrameTor.dataType)

        // This local shadows the dataset parameter; from here on dataset means the dataset named
        // by the reference's code, or null when no code is given.
        val dataset =
            if (observationRef.datasetCode != null)
                studyLookup.getDataset(observationRef.datasetCode, trialId)
            else null
        // An explicit dataset code wins; otherwise the referenced measurement's own dataset is
        // read.
        val referencedDataset = dataset?.id ?: referencedBrameTor.datasetId

        val datasetDimensionMetas = studyLookup.getDatasetDimensionMetas(referencedDataset)
        // An explicit scheduled visit code also wins over the visit being computed.
        val scheduledVisit =
            if (observationRef.scheduledVisitCode != null)
                studyLookup.getScheduledVisit(observationRef.scheduledVisitCode, trialId)
            else null
        // Without a visit code, the current internal order is used only if the referenced
        // measurement is scheduled there. Example: scheduled at [1, 2] with target 2 filters on 2;
        // with target 3 no visit filter is applied.
        val visitId =
            scheduledVisit?.id
                ?: if (studyLookup.getScheduledVisitInternalOrders(referencedBrameTor).contains(targetInternalOrder))
                    targetInternalOrder
                else
                    null

        // The filter goes through the visit table, selecting visits of that scheduled visit.
        val visitFilterClause =
            if (visitId != null) "$visitIdColumn in (select id from visit where scheduledVisitId = $visitId)" else null

        // Example: internal order 3 for meta 17 yields dim_3 as dim_17.
        val metaSelectClause = datasetDimensionMetas.map {
            "$dimensionColumnPrefix${it.internalOrder} as $dimensionColumnPrefix${it.metaId}"
        }.joinToString(", ")

        // These fixed columns are read as stored in the observation table.
        val globalSelect = listOf(
            valueColumn,
            dummyColumn,
            referenceDimensionIdColumn,
            visitIdColumn,
            factIdColumn,
            datasetIdColumn,
        ).joinToString(", ")

        // The dimension list is only appended when non-empty, avoiding a trailing comma.
        val fullSelectClause = globalSelect + if (datasetDimensionMetas.isNotEmpty()) ", $metaSelectClause" else ""

        // The SQL ends inside its where clause, so arithmetic can append a further and condition
        // to it as plain text.
        val query =
            "select $fullSelectClause from $tableName where $datasetIdColumn = $referencedDataset ${visitFilterClause?.let { " and $it" } ?: ""} "

        // Second is true only when a visit filter was added; third is always true for raw
        // observations.
        return Triple(
            query,
            visitFilterClause != null,
            true
        )
    }

    private fun castToReal(column: String) = "cast($column as real)"

    /**
     * Renders a date column as YYYY-MM-DD text, the form a date value takes in date arithmetic.
     */
    private fun formatDate(column: String) = "strftime('%Y-%m-%d', $column)"

    /**
     * Julian day numbers make date subtraction return a count of days: two dates ten days apart
     * give 10.
     */
    private fun toJulianDay(column: String) = "julianDay($column)"

    /**
     * Example: columns [dim_1, dim_2] with alias lhs become lhs.dim_1, lhs.dim_2.
     */
    private fun prefixColumns(columns: List<String>, alias: String) = columns.joinToString(", ") { "$alias.$it" }

    /**
     * Reads an attribute value attached to one plot dimension: the dimension is found by slug,
     * must belong to the plot dataset of the trial, and its attribute meta is found by metaId and
     * attribute code; each missing lookup throws.
     */
    private fun buildPlotDimensionAttribute(
        attributeReference: DimensionAttributeReferenceModel,
        dataset: DatasetModel,
        studyLookup: StudyLookup,
    ): QueryPart {
        val dimensionMeta = studyLookup.getDimensionMetas()
            .find { it.slug == attributeReference.dimensionCode }
            ?: throw IllegalStateException("invalid dimension code")

        val trialId = studyLookup.getTrialId(dataset.id)
            ?: throw IllegalStateException("trial id should not be null")

        val plot =
            studyLookup.getPlotDataset(trialId)
                ?: throw IllegalStateException("plot dataset should not be null")

        val plotDatasetDimensionMetas =
            studyLookup.getDatasetDimensionMetas(plot.id)

        val plotDimensionInternalOrder =
            plotDatasetDimensionMetas.find { it.metaId == dimensionMeta.id }
                ?: throw IllegalStateException("dimension meta is not part of plot dimensions")

        val attributeTableAlias =
            "dimensionAttribute"

        val attributeMeta =
            studyLookup.getAttributeMeta(
                plotDimensionInternalOrder.metaId,
                attributeReference.dimensionAttributeCode
            )
                ?: throw IllegalStateException("invalid attribute meta definition")

        // Stays a var because choice attributes replace it with the choice name below.
        var selectColumnName = "$attributeTableAlias.value"

        // Join criteria are given to SqlClauses.joinClause as column/value pairs: the attribute
        // row for this plot dimension value and attribute meta.
        val filterParams =
            listOf(
                "dimensionId" to "plot.$dimensionColumnPrefix${plotDimensionInternalOrder.internalOrder}",
                "attributeMetaId" to attributeMeta.id.toString()
            )

        // Restricts the plot rows to the trial's plot dataset.
        val plotFilterItems = listOf(
            "datasetId" to plot.id.toString()
        )

        val filterItems: MutableList<String> =
            mutableListOf(
                SqlClauses.joinClause(
                    attributeTableAlias,
                    filterParams
                ),
                SqlClauses.joinClause(
                    "plot",
                    plotFilterItems
                )
            )

        // Choice attributes store a choice id as their value, so an extra join fetches the choice
        // row and its name is selected instead.
        if (attributeMeta.isChoice) {
            val tableAlias = "attributeChoice"

            filterItems.add(
                SqlClauses.joinClause(
                    tableAlias,
                    listOf(
                        "id" to selectColumnName
                    )
                )
            )

            selectColumnName = "$tableAlias.name"
        }

        // Selects the plot dimensions that the target dataset also has, re-aliased by metaId, plus
        // the dataset id, dummy 1 and referenceDimensionId with null turned into an empty string,
        // so equality joins on it still match when both sides have none.
        return QueryPart(
            "plotDimAttr",
            selectColumnName,
            studyLookup.getDatasetDimensionMetas(dataset.id)
                .map { it.metaId }
                .let { metaIds ->
                    plotDatasetDimensionMetas
                        .filter { it.metaId in metaIds }
                }
                .map {
                    QuerySelectClause(
                        "plot.$dimensionColumnPrefix${it.internalOrder}",
                        "$dimensionColumnPrefix${it.metaId}"
                    )
                } + listOf(
                QuerySelectClause(
                    dataset.id.toString(),
                    datasetIdColumn,
                ),
                QuerySelectClause(
                    "1",
                    dummyColumn,
                ),
                QuerySelectClause(
                    "coalesce(plot.referenceDimensionId, '')",
                    referenceDimensionIdColumn,
                ),
            ),
            "dimension",
            filterItems.joinToString(" "),
            null
        )
    }

    /**
     * Yields a single row with the trial's scheduled planting date formatted as a date, so it can
     * take part in date subtraction.
     */
    private fun buildReferenceDateQuery(
        dataset: DatasetModel
    ): QueryPart {
        val alias = "lhs"

        return QueryPart(
            alias,
            formatDate("trial.scheduledPlantingDate"),
            listOf(
                QuerySelectClause(
                    "1",
                    dummyColumn
                ),
                QuerySelectClause(
                    dataset.id.toString(),
                    datasetIdColumn
                )
            ),
            "trial where trial.id = ${dataset.trialId}",
            null,
            null
        )
    }

    /**
     * Yields trial.plotArea with dummy and dataset id columns only, so it joins to other operands
     * on the dummy column alone.
     */
    private fun buildPlotAreaQuery(
        dataset: DatasetModel
    ): QueryPart {
        return QueryPart(
            "lhs",
            "trial.plotArea",
            listOf(
                QuerySelectClause(
                    "1",
                    dummyColumn
                ),
                QuerySelectClause(
                    dataset.id.toString(),
                    datasetIdColumn
                )
            ),
            "trial",
            null,
            null
        )
    }

    /**
     * Yields each plot's length with the plot dimensions shared with the dataset, aliased by
     * metaId for joining.
     */
    private fun buildPlotLengthQuery(dataset: DatasetModel, studyLookup: StudyLookup): QueryPart {
        val trialId = studyLookup.getTrialId(dataset.id)
            ?: throw IllegalArgumentException("trial id should not be null")

        val plotDataset =
            studyLookup.getPlotDataset(trialId)
                ?: throw IllegalArgumentException("plot dataset should not be null")

        // Keeps plot dimensions whose metaId the dataset also uses, naming the plot's own
        // internal-order column in the select.
        val selectColumns =
            studyLookup.getDatasetDimensionMetas(dataset.id)
                .map { it.metaId }
                .let { metaIds ->
                    studyLookup.getDatasetDimensionMetas(plotDataset.id)
                        .filter { it.metaId in metaIds }
                }
                .map {
                    QuerySelectClause(
                        "plot.$dimensionColumnPrefix${it.internalOrder}",
                        "$dimensionColumnPrefix${it.metaId}"
                    )
                } + listOf(
                QuerySelectClause(
                    dataset.id.toString(),
                    datasetIdColumn
                ),
                QuerySelectClause(
                    "1",
                    dummyColumn
                ),
                QuerySelectClause(
                    "coalesce(plot.referenceDimensionId, '')",
                    referenceDimensionIdColumn
                )
            )

        return QueryPart(
            "lhs",
            "plot.length",
            selectColumns,
            "plot",
            null,
            null
        )
    }

    /**
     * Wraps a variable's subquery under alias val and selects its value with the column set
     * buildOperandSelects reports for the leaf.
     */
    private fun buildValueQuery(
        derivedTraitModel: DerivedTraitModel,
        dataset: DatasetModel,
        internalOrders: Collection<Int>,
        internalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart {
        val tableAlias = "val"

        val operandQuery =
            buildOperandQuery(
                derivedTraitModel,
                dataset,
                internalOrders,
                internalOrder,
                studyLookup
            )

        return QueryPart(
            tableAlias,
            "$tableAlias.${valueColumn}",
            buildOperandSelects(
                derivedTraitModel,
                tableAlias,
                null,
                "",
                dataset,
                studyLookup,
                true
            ),
            "(${operandQuery.first}) as $tableAlias",
            null,
            null
        )
    }

    /**
     * Date arithmetic applies when either side is the reference date or a variable whose
     * referenced measurement is a date.
     */
    private fun isDateArithmetic(
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        dataset: DatasetModel,
        studyLookup: StudyLookup
    ): Boolean =
        lhs.isReferenceDate || rhs.isReferenceDate || isDateReference(
            lhs,
            dataset,
            studyLookup
        ) || isDateReference(
            rhs,
            dataset,
            studyLookup
        )

    /**
     * Only variable nodes are inspected; nested expressions and other leaves count as non-dates.
     */
    private fun isDateReference(
        derivedTraitModel: DerivedTraitModel,
        dataset: DatasetModel,
        studyLookup: StudyLookup
    ): Boolean {
        if (derivedTraitModel.isVariable()) {
            val observationRef = derivedTraitModel.observationReference
                ?: throw IllegalArgumentException("observation reference can not be null for var operation")

            val trialId = studyLookup.getTrialId(dataset.id)
                ?: throw IllegalArgumentException("trial id should not be null")

            val referencedBrameTor =
                studyLookup.getBrameTor(observationRef.brameTorCode, trialId)
                    ?: throw IllegalArgumentException("referenced measurement meta not found")

            return referencedBrameTor.isDate
        }

        return false
    }

    /**
     * Conditions are tested in order and the first match wins; leaf kinds must have no children,
     * aggregates one child, arithmetic and coalesce two, between three. Constants and units fall
     * to null here and are handled in buildOperandQuery instead.
     */
    private fun buildOperationQuery(
        derivedTraitModel: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart? =
        when {
            derivedTraitModel.isPlotDimensionAttribute -> {
                if (derivedTraitModel.children.isNotEmpty()) throw IllegalArgumentException(
                    "plot dimension attribute should not have children"
                )

                // The elvis serves only as the null check; the value is read again with !! below.
                derivedTraitModel.plotDimensionAttribute ?: throw IllegalArgumentException(
                    "plot dimension attribute is null"
                )

                buildPlotDimensionAttribute(
                    derivedTraitModel.plotDimensionAttribute!!,
                    dataset,
                    studyLookup
                )
            }

            derivedTraitModel.isReferenceDate -> {
                if (derivedTraitModel.children.isNotEmpty()) throw IllegalArgumentException(
                    "reference date operation should not have children"
                )

                buildReferenceDateQuery(dataset)
            }

            derivedTraitModel.isPlotArea -> {
                if (derivedTraitModel.children.isNotEmpty()) throw IllegalArgumentException(
                    "plot area operation should not have children"
                )

                buildPlotAreaQuery(dataset)
            }

            derivedTraitModel.isPlotLength -> {
                if (derivedTraitModel.children.isNotEmpty()) throw IllegalArgumentException(
                    "plot area operation should not have children"
                )

                buildPlotLengthQuery(dataset, studyLookup)
            }

            // The node's operation string is used directly as the SQL aggregate function name.
            derivedTraitModel.isAggregateOperator -> {
                if (derivedTraitModel.children.size != 1) throw IllegalArgumentException(
                    "database operations should have 1 child"
                )

                buildFunctionQuery(
                    derivedTraitModel.operation,
                    derivedTraitModel.children.first(),
                    dataset,
                    targetInternalOrders,
                    targetInternalOrder,
                    studyLookup
                )
            }

            derivedTraitModel.isCalculationOperator -> {
                if (derivedTraitModel.children.size != 2) throw IllegalArgumentException(
                    "arithmetic operations should have 2 children"
                )

                // The operation string is inserted between the two operand values as the SQL
                // operator.
                buildArithmeticQuery(
                    derivedTraitModel.operation,
                    derivedTraitModel.children[0],
                    derivedTraitModel.children[1],
                    dataset,
                    targetInternalOrders,
                    targetInternalOrder,
                    studyLookup
                )
            }

            derivedTraitModel.isCoalesceOperator -> {
                if (derivedTraitModel.children.size != 2) throw IllegalArgumentException(
                    "coalesce operation should have 2 children"
                )

                buildCoalesceQuery(
                    derivedTraitModel.children[0],
                    derivedTraitModel.children[1],
                    dataset,
                    targetInternalOrders,
                    targetInternalOrder,
                    studyLookup
                )
            }

            derivedTraitModel.isBetweenOperator -> {
                if (derivedTraitModel.children.size != 3) throw IllegalArgumentException(
                    "between operation should have 3 children"
                )

                // Child 0 is the tested value, child 1 the lower bound and child 2 the upper
                // bound.
                buildBetweenQuery(
                    derivedTraitModel.children[0],
                    derivedTraitModel.children[1],
                    derivedTraitModel.children[2],
                    dataset,
                    targetInternalOrders,
                    targetInternalOrder,
                    studyLookup
                )
            }

            derivedTraitModel.isVariable() -> buildValueQuery(
                derivedTraitModel, dataset, targetInternalOrders, targetInternalOrder, studyLookup
            )

            else -> null
        }

    /**
     * Joins two operand subqueries and computes the operator between their values. Operands that
     * filter visits differently are reconciled with a not-in visit filter, and the join condition
     * comes from buildJoinCondition.
     */
    private fun buildArithmeticQuery(
        operator: String,
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart {
        val isDateArithmetic =
            isDateArithmetic(
                lhs,
                rhs,
                dataset,
                studyLookup
            )

        // Dates support only subtraction; any other operator throws before any SQL is built.
        if (isDateArithmetic && operator != ExpressionType.SUBTRACTION.value) {
            throw IllegalArgumentException("only subtraction is allowed for date types.")
        }

        // Non-date operands are cast to real so division is not integer division: 7 / 2 gives 3.5
        // rather than 3.
        val sqlOperator =
            if (isDateArithmetic)
                "${toJulianDay("lhs.$valueColumn")} $operator ${toJulianDay("rhs.$valueColumn")}"
            else
                "${castToReal("lhs.$valueColumn")} $operator ${castToReal("rhs.$valueColumn")}"

        val operandLhs = buildOperandQuery(lhs, dataset, targetInternalOrders, targetInternalOrder, studyLookup)
        val operandRhs = buildOperandQuery(rhs, dataset, targetInternalOrders, targetInternalOrder, studyLookup)

        // Restricts an operand to visits whose scheduled visit is not among the target orders;
        // orders [1, 2] give not in (1,2).
        val naTrialFilter = " and $visitIdColumn in (select id from visit where scheduledVisitId not in (${
            targetInternalOrders.joinToString(",")
        }))"

        // The filter goes on the side lacking its own visit filter, and only when the other side
        // has one.
        val lhsVisitFilter =
            if (!operandLhs.second && operandRhs.second) naTrialFilter else ""

        val rhsVisitFilter =
            if (operandLhs.second && !operandRhs.second) naTrialFilter else ""

        // Despite its name, this holds the right operand's SQL; it becomes the rhs subquery of the
        // join below.
        val lhsQuery =
            operandRhs.first

        // Fact matching is requested only when both operands expose native fact columns.
        val joinCondition =
            buildJoinCondition(
                lhs,
                "lhs",
                rhs,
                "rhs",
                operandLhs.third && operandRhs.third,
                dataset,
                targetInternalOrder,
                studyLookup
            )

        // The visit filter is appended as and text, which fits because a false second flag only
        // comes from buildVariableQuery, whose SQL ends inside its where clause.
        val joinClause =
            "join ($lhsQuery $rhsVisitFilter) rhs on $joinCondition"
        return QueryPart(
            "lhs",
            sqlOperator,
            buildOperandSelects(
                lhs,
                "lhs",
                rhs,
                "rhs",
                dataset,
                studyLookup,
                true
            ),
            "(${operandLhs.first} $lhsVisitFilter) lhs",
            joinClause,
            null
        )
    }

    /**
     * Yields the boolean result of value between lower and upper by joining both bound subqueries
     * to the tested value's subquery; rows lacking either bound are dropped by the inner joins.
     */
    private fun buildBetweenQuery(
        between: DerivedTraitModel,
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart {
        // All three sides are cast to real so numeric strings compare as numbers.
        val sqlOperator =
            "${castToReal("target.$valueColumn")} between ${castToReal("lhs.$valueColumn")} and ${castToReal("rhs.$valueColumn")} "

        val operandThird = buildOperandQuery(between, dataset, targetInternalOrders, targetInternalOrder, studyLookup)
        val operandLhs = buildOperandQuery(lhs, dataset, targetInternalOrders, targetInternalOrder, studyLookup)
        val operandRhs = buildOperandQuery(rhs, dataset, targetInternalOrders, targetInternalOrder, studyLookup)

        val lhsQuery =
            operandLhs.first

        // The lower-bound join passes the tested side's and upper bound's fact flags together.
        val lhsJoinCondition =
            buildJoinCondition(
                between,
                "target",
                lhs,
                "lhs",
                operandThird.third && operandRhs.third,
                dataset,
                targetInternalOrder,
                studyLookup
            )

        val rhsQuery =
            operandRhs.first

        // Likewise the upper-bound join passes the tested side's and lower bound's fact flags.
        val rhsJoinCondition =
            buildJoinCondition(
                between,
                "target",
                rhs,
                "rhs",
                operandThird.third && operandLhs.third,
                dataset,
                targetInternalOrder,
                studyLookup
            )

        val joinClause =
            "join ($lhsQuery) lhs on $lhsJoinCondition join ($rhsQuery) rhs on $rhsJoinCondition"

        // Output columns come only from the tested operand under alias target.
        return QueryPart(
            "target",
            sqlOperator,
            buildOperandSelects(
                between,
                "target",
                null,
                "",
                dataset,
                studyLookup,
                true
            ),
            "(${operandThird.first}) target",
            joinClause,
            null
        )
    }

    /**
     * Builds coalesce(lhs, rhs) with a left join, so lhs rows stay when rhs has no match; either
     * operand failing to build is tolerated, but not both.
     */
    private fun buildCoalesceQuery(
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart {
        // runCatching turns any exception from building an operand, lookup failures included, into
        // null.
        val operandLhs = kotlin.runCatching {
            buildOperandQuery(lhs, dataset, targetInternalOrders, targetInternalOrder, studyLookup)
        }.getOrNull()
        val operandRhs = kotlin.runCatching {
            buildOperandQuery(rhs, dataset, targetInternalOrders, targetInternalOrder, studyLookup)
        }.getOrNull()

        if (operandLhs == null && operandRhs == null)
            throw IllegalArgumentException("at least one operand should be present")

        val lhsQuery: String
        val rhsQuery: String?
        val lhsModel: DerivedTraitModel
        val rhsModel: DerivedTraitModel?

        when {
            // When only rhs builds, it takes the lhs role alone and no join is made.
            operandLhs == null -> {
                lhsQuery = requireNotNull(operandRhs).first
                rhsQuery = null
                lhsModel = rhs
                rhsModel = null
            }

            else -> {
                lhsQuery = operandLhs.first
                rhsQuery = operandRhs?.first
                lhsModel = lhs
                // rhsModel stays null when rhs failed, so its selects are left out below.
                rhsModel = if (rhsQuery != null) rhs else null
            }
        }

        val selectClause =
            if (rhsQuery != null) {
                "coalesce(lhs.$valueColumn, rhs.$valueColumn)"
            } else {
                "lhs.$valueColumn"
            }

        val joinClause =
            if (rhsQuery != null) {
                // True only when both operands were built and both expose native fact columns.
                val matchCountAndVisits =
                    if (operandLhs != null)
                        (operandLhs.third && (operandRhs != null && operandRhs.third))
                    else
                        false

                // The condition is built from the original lhs and rhs models.
                val joinCondition =
                    buildJoinCondition(
                        lhs,
                        "lhs",
                        rhs,
                        "rhs",
                        matchCountAndVisits,
                        dataset,
                        targetInternalOrder,
                        studyLookup
                    )
                "left join ($rhsQuery) rhs on $joinCondition"
            } else null

        return QueryPart(
            "lhs",
            selectClause,
            buildOperandSelects(
                lhsModel,
                "lhs",
                rhsModel,
                "rhs",
                dataset,
                studyLookup,
                true
            ),
            "($lhsQuery) lhs",
            joinClause,
            null
        )
    }

    /**
     * Routes an aggregate: an operand with an observation reference goes to buildAggregateQuery, a
     * plot operation to buildPlotAggregateQuery, and anything else wraps the operand's own
     * QueryPart.
     */
    private fun buildFunctionQuery(
        functionName: String,
        operand: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        targetInternalOrder: Int,
        studyLookup: StudyLookup,
    ): QueryPart {
        if (operand.observationReference != null) {
            return this.buildAggregateQuery(
                functionName,
                operand,
                dataset,
                targetInternalOrders,
                targetInternalOrder,
                studyLookup
            )
        }
        if (operand.isPlotOperation) {
            return buildPlotAggregateQuery(
                functionName,
                operand,
                dataset,
                targetInternalOrders,
                targetInternalOrder,
                studyLookup
            )
        }

        val operandQuery =
            buildOperationQuery(operand, dataset, targetInternalOrders, targetInternalOrder, studyLookup)
                ?: throw IllegalArgumentException("invalid operand for $functionName operation")

        // Keeps the operand's from, join and selects, wraps its value in the function and groups
        // by the dataset's dimensions under the operand's alias, e.g. avg(...) group by lhs.dim_4,
        // lhs.dim_9.
        return operandQuery.copy(
            calculationClause = "$functionName(${operandQuery.calculationClause})",
            groupClause = "group by ${
                prefixColumns(
                    studyLookup.getDatasetDimensionMetas(dataset.id).map {
                        "$dimensionColumnPrefix${it.metaId}"
                    },
                    operandQuery.tableAlias
                )
            }"
        )
    }

    /**
     * Aggregates an operand built against the trial's plot dataset, grouping by dimensions the
     * plot dataset shares with the target dataset.
     */
    private fun buildPlotAggregateQuery(
        functionName: String,
        operand: DerivedTraitModel,
        dataset: DatasetModel,
        targetInternalOrders: Collection<Int>,
        internalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart {
        val trialId = studyLookup.getTrialId(dataset.id)
            ?: throw IllegalArgumentException("invalid trial id")

        val plotDataset =
            studyLookup.getPlotDataset(trialId)
                ?: throw IllegalArgumentException("invalid plot dataset")

        // The value is cast to real before aggregation so sums and averages are numeric.
        val calculationClause = "$functionName(${castToReal("lhs.$valueColumn")})"

        // Pairs plot dimension metas with the dataset's internal order; only the metaId is used,
        // for both column and alias.
        val dimensionsToGroupBy =
            pairPlotDimensions(plotDataset, dataset, studyLookup)

        val staticSelectClauses = listOf(
            dummyColumn,
            referenceDimensionIdColumn
        ).map {
            // dummy and referenceDimensionId pass through from the operand; datasetId is the
            // target dataset's id as a literal.
            QuerySelectClause(
                "lhs.$it",
                it
            )
        } + listOf(
            QuerySelectClause(
                dataset.id.toString(),
                datasetIdColumn,
            )
        )

        val operandSelectClause =
            staticSelectClauses + dimensionsToGroupBy.map {
                QuerySelectClause(
                    "lhs.$dimensionColumnPrefix${it.first.metaId}",
                    "$dimensionColumnPrefix${it.first.metaId}"
                )
            }

        val operandQuery =
            buildOperandQuery(operand, plotDataset, targetInternalOrders, internalOrder, studyLookup)

        val joinClause =
            "(${operandQuery.first}) lhs"

        return QueryPart(
            "lhs",
            calculationClause,
            operandSelectClause,
            joinClause,
            null,
            "group by ${
                dimensionsToGroupBy.joinToString(", ") {
                    "lhs.$dimensionColumnPrefix${it.first.metaId}"
                }
            }"
        )
    }

    /**
     * Aggregates one observation operand, grouping by the dimensions it shares with the dataset
     * and by visitId when the referenced measurement is scheduled at the current internal order.
     */
    private fun buildAggregateQuery(
        functionName: String,
        operand: DerivedTraitModel,
        dataset: DatasetModel,
        trialScheduledVisitInternalOrders: Collection<Int>,
        internalOrder: Int,
        studyLookup: StudyLookup
    ): QueryPart {
        val calculationClause = "$functionName(${castToReal("lhs.$valueColumn")})"

        val observationRef =
            operand.observationReference ?: throw IllegalArgumentException("database operation needs observation reference")

        val trialId =
            studyLookup.getTrialId(dataset.id)
                ?: throw IllegalArgumentException("invalid trial id")

        val observationBrameTor =
            studyLookup.getBrameTor(observationRef.brameTorCode, trialId)
                ?: throw IllegalArgumentException("invalid observation reference in aggregate query")

        val dimensionsToGroupBy =
            collectDatasetDimensions(observationRef, dataset, studyLookup, false)

        // Example: measurement scheduled at [1, 3] with internal order 3 keeps visitId in the
        // select and group; at 2 it is left out.
        val visitColumns =
            if (studyLookup.getScheduledVisitInternalOrders(observationBrameTor).contains(internalOrder))
                listOf(visitIdColumn)
            else listOf()

        val staticSelectColumns =
            (listOf(
                dummyColumn,
                factIdColumn,
                referenceDimensionIdColumn
            ) + visitColumns).map {
                QuerySelectClause(
                    "lhs.$it",
                    it
                )
            } + listOf(
                QuerySelectClause(
                    dataset.id.toString(),
                    datasetIdColumn,
                )
            )

        val dimensionSelectColumns =
            dimensionsToGroupBy.map {
                QuerySelectClause(
                    "lhs.$dimensionColumnPrefix${it.first.metaId}",
                    "$dimensionColumnPrefix${it.first.metaId}"
                )
            }

        val operandSelectClause =
            staticSelectColumns + dimensionSelectColumns

        val operandQuery =
            buildOperandQuery(operand, dataset, trialScheduledVisitInternalOrders, internalOrder, studyLookup)

        // Example result: lhs.visitId, lhs.dim_5, the same columns as the dimension and visit
        // selects.
        val groupClause =
            (visitColumns + dimensionsToGroupBy.map {
                "$dimensionColumnPrefix${it.first.metaId}"
            }).joinToString(", ") { "lhs.$it" }

        val joinClause =
            "(${operandQuery.first}) lhs"

        return QueryPart(
            "lhs",
            calculationClause,
            operandSelectClause,
            joinClause,
            null,
            "group by $groupClause"
        )
    }

    /**
     * Collects the output columns of a node, or of a node pair, by walking to leaves: a nested
     * node recurses on its first two children under the same alias, because that nested expression
     * is one subquery.
     */
    private fun buildOperandSelects(
        lhs: DerivedTraitModel,
        lhsAlias: String,
        rhs: DerivedTraitModel?,
        rhsAlias: String,
        dataset: DatasetModel,
        studyLookup: StudyLookup,
        recursiveCall: Boolean
    ): List<QuerySelectClause> {
        val lhsDimensions =
            if (lhs.children.isEmpty()) {
                // A leaf left side keeps the caller's recursiveCall; nested sides pass false.
                this.buildLeafSelects(lhsAlias, lhs, dataset, studyLookup, recursiveCall)
            } else {
                // This local shadows the rhs parameter; only the first two children are used.
                val rhs = if (lhs.children.size > 1) lhs.children[1] else null
                buildOperandSelects(lhs.children.first(), lhsAlias, rhs, lhsAlias, dataset, studyLookup, false)
            }

        return if (rhs == null) {
            lhsDimensions
        } else {
            val allRhsDimensions =
                if (rhs.children.isEmpty()) {
                    // A leaf right side is always collected with recursiveCall true.
                    this.buildLeafSelects(rhsAlias, rhs, dataset, studyLookup, true)
                } else {
                    val nestedRhs = if (rhs.children.size > 1) rhs.children[1] else null
                    buildOperandSelects(rhs.children.first(), rhsAlias, nestedRhs, rhsAlias, dataset, studyLookup, false)
                }
            // A right-side column whose alias the left side already has is dropped, so each alias
            // is selected once and the left expression wins.
            val rhsDimensions =
                allRhsDimensions.filter { rhsDimension -> lhsDimensions.none { it.alias == rhsDimension.alias } }

            // visitId from the left survives only if the right also has it. Example: lhs [dummy,
            // visitId, dim_3], rhs [dummy, dim_3, dim_7] gives [dummy, dim_3, dim_7].
            lhsDimensions.filter { if (it.alias == visitIdColumn) it.alias in allRhsDimensions.map { rhsDimension -> rhsDimension.alias } else true } + rhsDimensions
        }
    }

    /**
     * Lists the select clauses one leaf contributes under its alias; a leaf with children throws.
     */
    private fun buildLeafSelects(
        alias: String,
        derivedTraitModel: DerivedTraitModel,
        dataset: DatasetModel,
        studyLookup: StudyLookup,
        recursiveCall: Boolean
    ): List<QuerySelectClause> {
        return when {
            derivedTraitModel.children.isNotEmpty() -> throw IllegalArgumentException("nested items are not allowed")

            // Constants and units only carry the literal dummy 1, with no alias prefix.
            derivedTraitModel.isConst || derivedTraitModel.isUnit || derivedTraitModel.isUnitConversion -> {
                listOf(
                    QuerySelectClause(
                        "1",
                        dummyColumn,
                    )
                )
            }

            derivedTraitModel.isTrialOperation -> {
                listOf(
                    dummyColumn,
                    datasetIdColumn
                ).map {
                    QuerySelectClause(
                        "$alias.$it",
                        it,
                    )
                }
            }

            derivedTraitModel.isVariable() -> {
                // A variable without an observation reference contributes no columns.
                val observationRef =
                    derivedTraitModel.observationReference ?: return listOf()

                // The datasetId column is the target dataset's id as a literal, not the operand's
                // own datasetId.
                collectDatasetDimensions(observationRef, dataset, studyLookup, recursiveCall).map { it.first }
                    .let { dimensionsToGroupBy ->
                        (listOf(
                            dummyColumn,
                            visitIdColumn,
                            factIdColumn,
                            referenceDimensionIdColumn,
                        ).map {
                            QuerySelectClause(
                                "$alias.$it",
                                it,
                            )
                        } + dimensionsToGroupBy.map {
                            QuerySelectClause(
                                "$alias.$dimensionColumnPrefix${it.metaId}",
                                "$dimensionColumnPrefix${it.metaId}",
                            )
                        })
                    } + listOf(
                    QuerySelectClause(
                        dataset.id.toString(),
                        datasetIdColumn,
                    )
                )
            }

            // Plot operations expose referenceDimensionId and the plot dimensions shared with the
            // dataset, plus literal dataset id and dummy 1.
            derivedTraitModel.isPlotOperation -> {
                val trialId = studyLookup.getTrialId(dataset.id)
                    ?: throw IllegalArgumentException("invalid trial id")

                val plotDataset =
                    studyLookup.getPlotDataset(trialId)
                        ?: throw IllegalArgumentException("invalid plot dataset")

                pairPlotDimensions(plotDataset, dataset, studyLookup).map { it.first }
                    .let { dimensionsToGroupBy ->
                        listOf(
                            referenceDimensionIdColumn
                        ).map {
                            QuerySelectClause(
                                "$alias.$it",
                                it,
                            )
                        } + dimensionsToGroupBy.map {
                            QuerySelectClause(
                                "$alias.$dimensionColumnPrefix${it.metaId}",
                                "$dimensionColumnPrefix${it.metaId}",
                            )
                        } + listOf(
                            QuerySelectClause(
                                dataset.id.toString(),
                                datasetIdColumn,
                            )
                        )
                    } + listOf(
                    QuerySelectClause(
                        "1",
                        dummyColumn
                    )
                )
            }

            else -> listOf()
        }
    }

    /**
     * Returns (dimension meta, internal order) pairs that an operand exposes, used to build
     * dimension equalities; nested nodes take the union of their first two children, keyed by
     * metaId with the left side winning.
     */
    private fun collectOperandDimensions(
        derivedTraitModel: DerivedTraitModel,
        dataset: DatasetModel,
        studyLookup: StudyLookup,
        recursiveCall: Boolean
    ): List<Pair<DatasetDimensionMetaModel, Int>> {
        return if (derivedTraitModel.children.isEmpty()) {
            val observationRef = derivedTraitModel.observationReference
            when {
                observationRef != null -> {
                    val trialId = studyLookup.getTrialId(dataset.id)
                        ?: throw IllegalArgumentException("invalid trial id")

                    // The dataset to match is the one named by code, else the current dataset when
                    // recursing, else the referenced measurement's target dataset.
                    val targetDataset =
                        (if (observationRef.datasetCode != null)
                            studyLookup.getDataset(observationRef.datasetCode, trialId)
                        else if (recursiveCall)
                            dataset
                        else {
                            val brameTor =
                                studyLookup.getBrameTor(observationRef.brameTorCode, trialId)
                                    ?: throw IllegalArgumentException("invalid measurement reference")
                            studyLookup.getTargetDataset(brameTor)
                        }) ?: throw IllegalArgumentException("invalid dataset")

                    // Recursive mode is enabled when the current dataset has any dimension not
                    // flagged for plot use.
                    val useRecursiveMode =
                        studyLookup.getDatasetDimensionMetas(dataset.id).any { !it.isShouldBeUsedForPlot }

                    collectDatasetDimensions(observationRef, targetDataset, studyLookup, useRecursiveMode)
                }

                derivedTraitModel.isPlotDimensionAttribute -> {
                    val plot =
                        studyLookup.getPlotDataset(dataset.trialId)
                            ?: throw IllegalArgumentException("plot dataset should not be null")
                    val datasetDimensions =
                        studyLookup.getDatasetDimensionMetas(plot.id)
                    // At top level all plot dimensions are returned with plot internal orders;
                    // when recursing, only those the dataset shares, with the dataset's internal
                    // order.
                    if (!recursiveCall) datasetDimensions.map {
                        it to it.internalOrder
                    } else {
                        val operandDimensions =
                            studyLookup.getDatasetDimensionMetas(
                                dataset.id
                            )
                        val operandDimensionsMap =
                            operandDimensions.associate {
                                it.metaId to it.internalOrder
                            }

                        datasetDimensions
                            .filter { it.metaId in operandDimensionsMap.keys }
                            .map {
                                // The key is present because of the filter just above.
                                it to operandDimensionsMap[it.metaId]!!
                            }
                    }
                }

                else -> listOf()
            }
        } else {
            val lhsDimensions =
                collectOperandDimensions(
                    derivedTraitModel.children.first(),
                    dataset,
                    studyLookup,
                    true
                )
            val rhsDimensions =
                if (derivedTraitModel.children.size > 1)
                    collectOperandDimensions(
                        derivedTraitModel.children[1],
                        dataset,
                        studyLookup,
                        true
                    )
                else listOf()

            lhsDimensions + rhsDimensions.filter { rhsDimension ->
                lhsDimensions.none { it.first.metaId == rhsDimension.first.metaId }
            }
        }
    }

    /**
     * Returns the referenced measurement's dataset dimensions that the given dataset also has, or
     * in recursive mode also those not flagged for plot use; an unknown measurement yields an
     * empty list instead of throwing.
     */
    private fun collectDatasetDimensions(
        observationRef: ObservationReferenceModel,
        dataset: DatasetModel,
        studyLookup: StudyLookup,
        recursiveCall: Boolean
    ): List<Pair<DatasetDimensionMetaModel, Int>> {
        val trialId = studyLookup.getTrialId(dataset.id)
            ?: throw IllegalStateException("invalid trial id")

        val referencedBrameTor =
            studyLookup.getBrameTor(observationRef.brameTorCode, trialId)
                ?: return listOf()

        val nativeFormatDMetaMap = studyLookup.getDatasetDimensionMetas(dataset.id)
            .associateBy { it.metaId }

        val dimensionsToAssociate =
            studyLookup.getDatasetDimensionMetas(referencedBrameTor.datasetId)
                .filter {
                    it.metaId in nativeFormatDMetaMap.keys || (!it.isShouldBeUsedForPlot && recursiveCall)
                }.map {
                    // The given dataset's internal order wins when it has the dimension. Example:
                    // meta 5 at order 1 in the referenced dataset and order 3 in the given one
                    // pairs with 3.
                    it to (nativeFormatDMetaMap[it.metaId]?.internalOrder ?: it.internalOrder)
                }
        return dimensionsToAssociate
    }

    /**
     * Returns left-dataset dimension metas that the right dataset also has, paired with the right
     * dataset's internal order.
     */
    private fun pairPlotDimensions(
        lhsDataset: DatasetModel,
        rhsDataset: DatasetModel,
        studyLookup: StudyLookup
    ): List<Pair<DatasetDimensionMetaModel, Int>> {
        val rhsDimensionMetas =
            studyLookup.getDatasetDimensionMetas(rhsDataset.id)
                .associateBy { it.metaId }

        return studyLookup.getDatasetDimensionMetas(lhsDataset.id)
            .filter { it.metaId in rhsDimensionMetas.keys }
            .map {
                // The key is present because of the filter just above.
                it to rhsDimensionMetas[it.metaId]!!.internalOrder
            }
    }

    /**
     * Builds the on clause joining two operand subqueries: always the dummy equality, then, unless
     * a constant or unit is involved, visit restrictions, dimension equalities and optionally
     * referenceDimensionId equality. Example: lhs.dummy = rhs.dummy and lhs.dim_5 = rhs.dim_5 and
     * lhs.referenceDimensionId = rhs.referenceDimensionId.
     */
    private fun buildJoinCondition(
        lhs: DerivedTraitModel,
        lhsAlias: String,
        rhs: DerivedTraitModel,
        rhsAlias: String,
        lhsRhsNativeFactMatch: Boolean,
        dataset: DatasetModel,
        internalOrder: Int,
        studyLookup: StudyLookup
    ): String {
        val simpleCondition =
            "$lhsAlias.$dummyColumn = $rhsAlias.$dummyColumn"

        return when {
            // A constant or unit side is a single row, so the dummy equality alone pairs it with
            // every row of the other side.
            lhs.isConst ||
                rhs.isConst ||
                lhs.isUnit ||
                rhs.isUnit ||
                lhs.isUnitConversion ||
                rhs.isUnitConversion -> simpleCondition

            else -> {
                if (lhs.children.isNotEmpty()) {
                    // A nested side whose children are all constants or units exposes only dummy
                    // from buildLeafSelects, so no further columns exist to match.
                    val alreadyJoined = lhs.children.let { children ->
                        when {
                            children.isEmpty() -> true
                            else -> children.all { it.isConst || it.isUnit || it.isUnitConversion }
                        }
                    }
                    if (alreadyJoined)
                        return simpleCondition
                }

                if (rhs.children.isNotEmpty()) {
                    val alreadyJoined = rhs.children.let { children ->
                        when {
                            children.isEmpty() -> true
                            else -> children.all { it.isConst || it.isUnit || it.isUnitConversion }
                        }
                    }
                    if (alreadyJoined)
                        return simpleCondition
                }

                val dimensionMatchCondition =
                    buildDimensionMatchCondition(
                        studyLookup,
                        dataset,
                        lhs,
                        lhsAlias,
                        rhs,
                        rhsAlias
                    )

                val visitCondition =
                    buildVisitCondition(
                        studyLookup,
                        dataset,
                        lhs,
                        lhsAlias,
                        rhs,
                        rhsAlias,
                        internalOrder
                    )

                // Fact equality is only wanted when both sides carry native fact columns.
                val factCondition =
                    if (lhsRhsNativeFactMatch)
                        "$lhsAlias.$referenceDimensionIdColumn = $rhsAlias.$referenceDimensionIdColumn"
                    else null

                // Conditions are added in order dummy, visit, dimensions, fact; empty parts are
                // skipped so no dangling and appears.
                listOf(simpleCondition)
                    .let {
                        if (visitCondition.isNotEmpty()) it + visitCondition else it
                    }.let {
                        if (dimensionMatchCondition.isNotEmpty()) it + dimensionMatchCondition else it
                    }
                    .let {
                        // Aggregate and trial operations are left out of fact matching; their rows
                        // are not individual facts.
                        if (factCondition == null) it else if (lhs.isAggregateOperator || rhs.isAggregateOperator || lhs.isTrialOperation || rhs.isTrialOperation) it else it + factCondition
                    }
                    .let {
                        it.joinToString(" and ")
                    }
            }
        }
    }

    /**
     * Equates dim_<metaId> on both sides for every metaId both operands expose, e.g. lhs.dim_5 =
     * rhs.dim_5; returns an empty string when none are shared.
     */
    private fun buildDimensionMatchCondition(
        studyLookup: StudyLookup,
        dataset: DatasetModel,
        lhs: DerivedTraitModel,
        lhsAlias: String,
        rhs: DerivedTraitModel,
        rhsAlias: String
    ): String {
        val commonLhsDimensions =
            collectOperandDimensions(
                lhs,
                dataset,
                studyLookup,
                false
            )

        val commonRhsDimensions =
            collectOperandDimensions(
                rhs,
                dataset,
                studyLookup,
                false
            )

        // Pairs every left dimension with right dimensions of the same metaId; duplicates in
        // either list repeat the equality.
        val commonGroupByDimensions =
            commonLhsDimensions.flatMap { lhsDim ->
                commonRhsDimensions.filter { it.first.metaId == lhsDim.first.metaId }.map {
                    lhsDim to it
                }
            }

        return if (commonGroupByDimensions.isEmpty()) {
            ""
        } else {
            commonGroupByDimensions.joinToString(
                separator = " and "
            ) {
                "$lhsAlias.$dimensionColumnPrefix${it.first.first.metaId} = $rhsAlias.$dimensionColumnPrefix${it.second.first.metaId}"
            }
        }
    }

    /**
     * Restricts each side to its explicitly coded scheduled visit; skipped entirely when either
     * side is a trial or plot operation.
     */
    private fun buildVisitCondition(
        studyLookup: StudyLookup,
        dataset: DatasetModel,
        lhs: DerivedTraitModel,
        lhsAlias: String,
        rhs: DerivedTraitModel,
        rhsAlias: String,
        internalOrder: Int
    ): String {
        val lhsTrialVisitIdCondition = getVisitSubquery(studyLookup, dataset, lhs)

        val rhsTrialVisitIdCondition = getVisitSubquery(studyLookup, dataset, rhs)

        val visitCondition =
            if (!lhs.isTrialOperation
                && !lhs.isPlotOperation
                && !rhs.isTrialOperation
                && !rhs.isPlotOperation
            ) {
                when {
                    // Both, one or neither side may carry a visit subquery; each present one adds
                    // its own in clause.
                    lhsTrialVisitIdCondition == null && rhsTrialVisitIdCondition == null -> ""
                    lhsTrialVisitIdCondition != null && rhsTrialVisitIdCondition != null ->
                        "${visitInClauseFor(lhsAlias, lhsTrialVisitIdCondition)} and ${
                            visitInClauseFor(
                                rhsAlias,
                                rhsTrialVisitIdCondition
                            )
                        }"

                    lhsTrialVisitIdCondition != null -> visitInClauseFor(lhsAlias, lhsTrialVisitIdCondition)
                    else -> visitInClauseFor(rhsAlias, rhsTrialVisitIdCondition!!)
                }
            } else ""

        return visitCondition
    }

    /**
     * Example: rhs.visitId in (select visit.id from visit where visit.scheduledVisitId = 4).
     */
    private fun visitInClauseFor(alias: String, subquery: String) = "$alias.$visitIdColumn in ($subquery)"

    /**
     * Returns a visit subquery only for variables with a scheduled visit code; require throws
     * IllegalArgumentException if the reference, the trial id or the scheduled visit is missing.
     */
    private fun getVisitSubquery(studyLookup: StudyLookup, dataset: DatasetModel, model: DerivedTraitModel): String? =
        kotlin.run {
            when {
                model.isVariable() -> {
                    val observationRef = model.observationReference
                    require(observationRef != null)

                    observationRef.scheduledVisitCode?.let {
                        val trialId = studyLookup.getTrialId(dataset.id)
                        require(trialId != null)
                        val scheduledVisitMeta = studyLookup.getScheduledVisit(it, trialId)
                        require(scheduledVisitMeta != null)
                        "select visit.id from visit where visit.scheduledVisitId = ${scheduledVisitMeta.id}"
                    }
                }

                else -> null
            }
        }
}
