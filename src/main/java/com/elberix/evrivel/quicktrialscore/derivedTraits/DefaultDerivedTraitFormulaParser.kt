/*
 * Turns a derived-trait formula tree into one SQLite query string that computes the trait's value
 * per fact row. getCalculationQuery checks the measurement and hands its formula to
 * getDerivedTraitQuery, which picks a builder by node kind; each builder returns a QueryPart of
 * calculation, selected columns, from, join and group text. Operands become subqueries through
 * getSourceTable, which reads an observation table or recurses into getDerivedTraitQuery when the
 * operand is itself a derived trait. Joins between operands compare the join column, visit ids,
 * shared dimension columns and the reference dimension. The outermost call alone adds unit
 * conversion, a CTE wrapper, a plot join and placeholder filters.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.dataProvider.TrialDataProvider
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DerivedTraitModel
import com.elberix.evrivel.quicktrialscore.models.DimensionAttributeReferenceModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ObservationReferenceModel
import com.elberix.evrivel.quicktrialscore.models.isAggregateOperation
import com.elberix.evrivel.quicktrialscore.models.isArithmeticOperation
import com.elberix.evrivel.quicktrialscore.models.isBetweenOperation
import com.elberix.evrivel.quicktrialscore.models.isCoalesceOperation
import com.elberix.evrivel.quicktrialscore.models.isConstantValue
import com.elberix.evrivel.quicktrialscore.models.isPlotAreaValue
import com.elberix.evrivel.quicktrialscore.models.isPlotDimensionAttribute
import com.elberix.evrivel.quicktrialscore.models.isPlotLengthValue
import com.elberix.evrivel.quicktrialscore.models.isPlotProperty
import com.elberix.evrivel.quicktrialscore.models.isTrialProperty
import com.elberix.evrivel.quicktrialscore.models.isTrialReferenceDateValue
import com.elberix.evrivel.quicktrialscore.models.isUnitExpression
import com.elberix.evrivel.quicktrialscore.models.isValueReference
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider

/**
 * Builds query text only and never runs it; the three providers give table and column names and
 * the placeholder text for visit and site filters, and the parser keeps no mutable state of its
 * own.
 */
internal class DefaultDerivedTraitFormulaParser(
    private val tableInformationProvider: ObservationReferenceTableInformationProvider,
    private val databaseInformationProvider: DatabaseInformationProvider,
    private val placeholderProvider: DerivedTraitQueryPlaceholderProvider,
) : DerivedTraitFormulaParser {
    /**
     * Kotlin reads each provider property once, when the parser is constructed, and the parser
     * uses that text from then on.
     */
    private val valueColumnName = tableInformationProvider.valueColumnName
    /**
     * Prefix for dimension columns: a dimension's internal order number is appended to it, so
     * order 2 names the column made of the prefix followed by 2.
     */
    private val dimensionColumnsPattern = tableInformationProvider.dimensionColumnsPattern
    /**
     * Join column that constants, units and plot-based parts fill with the literal 1; every
     * operand join compares it, so parts that share no dimension still join row by row.
     */
    private val dummyColumnName = tableInformationProvider.joinColumnName
    private val visitIdColumnName = tableInformationProvider.visitIdColumnName
    private val factIdColumnName = tableInformationProvider.factIdColumnName
    private val datasetIdColumnName = tableInformationProvider.datasetIdColumnName
    private val referenceDimensionIdColumnName = tableInformationProvider.referenceDimensionIdColumnName

    /**
     * use the model property derivedTraitFormula of BrameTor and convert it to a valid SQL query
     * @param brameTor describes the measurement
     * @param dataProvider access to all data of the trial, e.g. for joining the correct tables
     * @return valid SQLite query, that will calculate the derived trait
     */
    override fun getCalculationQuery(
        brameTor: BrameTorModel,
        dataProvider: TrialDataProvider
    ): String {
        // Make sure brameTor has a target dataset and a derived trait formula
        val targetDataset = dataProvider.getDataset(brameTor)
            ?: throw IllegalArgumentException("invalid target dataset")
        // A measurement without a formula cannot be calculated, so it fails here before any query
        // text is built.
        val formula = brameTor.derivedTraitFormula
            ?: throw IllegalArgumentException("derived trait formula can not be null")
        // A null unit means the raw calculation is returned with no factor, offset or unit join.
        val unit = brameTor.derivedTraitUnit
        // Only this outermost call sets joinPlots and limitResults; nested calls keep the
        // defaults, so subqueries stay bare selects without the CTE, the plot join or unit
        // conversion.
        return getDerivedTraitQuery(formula, targetDataset, dataProvider,
            unit = unit,
            joinPlots = true,
            limitResults = true
        )
    }

    /**
     * recursive function that will create the SQLite query for a given derived trait
     * @param derivedTrait the derived trait the query will calculate
     * @param targetDataset the target dataset where the derived trait value will be stored when calculated
     * @param dataProvider access to all data of the trial
     * @return a SQLite query that will calculate the derived trait
     */
    private fun getDerivedTraitQuery(
        derivedTrait: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider,
        unit: DerivedTraitModel? = null,
        joinPlots: Boolean = false,
        limitResults: Boolean = false,
    ): String {
        // get site dimension meta id and dataset dimension meta
        val siteDimensionMeta = dataProvider.getDimensionMetas().firstOrNull { it.isSite }
            ?: throw IllegalArgumentException("site dimension meta not found")
        // Both site lookups run on every call, nested ones included, so a target dataset without a
        // site dimension throws even where no site filter is built.
        val siteDatasetDimension = dataProvider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
            .firstOrNull { it.dimensionMetaId == siteDimensionMeta.id }
            ?: throw IllegalArgumentException("dataset dimension meta for site dimension meta not found for dataset with id: ${targetDataset.id}")
        // set up the correct query parts for the queryCalculation
        val queryParts = when {
            // Branches are tried from top to bottom and the first matching predicate wins; leaf
            // kinds must have no children, while operators need exactly 1 (aggregate), 2
            // (arithmetic, coalesce) or 3 (between) children.
            derivedTrait.isPlotDimensionAttribute() -> {
                if (derivedTrait.children.isNotEmpty()) {
                    throw IllegalArgumentException("plot dimension attribute should not have children")
                }

                // The attribute reference must be set even though the kind check already passed; a
                // null value throws rather than building a query.
                val calculatedPlotDimensionAttribute = derivedTrait.plotDimensionAttribute
                    ?: throw IllegalArgumentException("plot dimension attribute is null")
                getPlotDimensionAttributeQuery(
                    calculatedPlotDimensionAttribute,
                    targetDataset,
                    dataProvider,
                )
            }
            // The reference date reads the trial's scheduled planting date, so it takes no
            // operands.
            derivedTrait.isTrialReferenceDateValue() -> {
                if (derivedTrait.children.isNotEmpty()) {
                    throw IllegalArgumentException("reference date operation should not have children")
                }
                getTrialReferenceDateQuery(targetDataset)
            }
            // Plot area comes from a trial table column and takes no operands.
            derivedTrait.isPlotAreaValue() -> {
                if (derivedTrait.children.isNotEmpty()) {
                    throw IllegalArgumentException("plot area operation should not have children")
                }
                getTrialPlotAreaQuery(targetDataset)
            }
            // Plot length comes from a plot table column and takes no operands.
            derivedTrait.isPlotLengthValue() -> {
                if (derivedTrait.children.isNotEmpty()) {
                    throw IllegalArgumentException("plot area operation should not have children")
                }
                getTrialPlotLengthQuery(targetDataset, dataProvider)
            }
            derivedTrait.isAggregateOperation() -> {
                // aggregate database operations
                if (derivedTrait.children.size != 1) {
                    throw IllegalArgumentException("database operations should have 1 child")
                }
                // The operation text is written into SQL as a function name around the single
                // operand's value.
                getAggregateOperationQuery(derivedTrait.operation, derivedTrait.children.first(), targetDataset, dataProvider)
            }
            // The operation text is placed verbatim between the two operand values, so it has to
            // be a valid SQL operator.
            derivedTrait.isArithmeticOperation() -> {
                // arithmetic operations
                if (derivedTrait.children.size != 2) {
                    throw IllegalArgumentException("arithmetic operations should have 2 children")
                }
                getArithmeticOperationQuery(
                    derivedTrait.operation,
                    derivedTrait.children[0],
                    derivedTrait.children[1],
                    targetDataset,
                    dataProvider
                )
            }
            derivedTrait.isCoalesceOperation() -> {
                if (derivedTrait.children.size != 2) {
                    throw IllegalArgumentException("coalesce operation should have 2 children")
                }
                getCoalesceOperationQuery(
                    derivedTrait.children[0],
                    derivedTrait.children[1],
                    targetDataset,
                    dataProvider,
                )
            }
            // The first child is the value being tested, the second the lower bound and the third
            // the upper bound.
            derivedTrait.isBetweenOperation() -> {
                if (derivedTrait.children.size != 3) {
                    throw IllegalArgumentException("between operation should have 3 children")
                }
                getBetweenOperationQuery(
                    derivedTrait.children[0],
                    derivedTrait.children[1],
                    derivedTrait.children[2],
                    targetDataset,
                    dataProvider,
                )
            }
            else -> {
                // Any other node kind yields null, which the elvis below turns into an exception.
                null
            }
        }
            ?: // Throw exception if we get null for queryParts
            throw IllegalArgumentException("error getting query parts")

        // Check if unit is not null, then it will add a join when making the calculation query
        // It will also create a nullable offsetClause
        var unitJoinClause = ""
        // The value is divided by the unit factor and the offset is added; with factor 1000 and
        // offset 0, a calculated 500 becomes (500 / 1000) + 0 = 0.5.
        val calcClause = if (unit != null) {
            val unitClause = getUnitClause(unit, "u", true)
            val factorClause = unitClause.factorClause
            val offsetClause = unitClause.offsetClause
            // Combined units (multiplication, division) return a null offset, so 0 is added
            // instead.
            val offsetClauseValue = offsetClause ?: "0"
            // The unit joins are placed after the operand joins, so the unit alias "u" and its
            // derived aliases are visible to the factor expression.
            unitJoinClause = unitClause.joinClause
            "((${queryParts.calculationClause} / $factorClause) + $offsetClauseValue)"
        } else {
            "(${queryParts.calculationClause})"
        }
        // collect the dimension numbers used in the aliases of the selected columns
        val selectAliases = queryParts.selectClauses.map {
                // Aliases rather than source column names are scanned, because the aliases carry
                // the target dataset's dimension numbers.
                it.alias
            }
        // Each alias made of the dimension field prefix plus digits yields that number, so an
        // alias with the prefix followed by 4 gives 4; aliases like the visit column match nothing
        // and are dropped.
        val dimensionOrders = selectAliases.mapNotNull {
                val dimensionFieldPattern = Regex(databaseInformationProvider.dimensionFieldsPattern + "(\\d+)")
                val match = dimensionFieldPattern.find(it)
                match?.groupValues?.get(1)?.toInt()
            }
        // Each entry becomes "expression as alias", keeping the order in which the builders listed
        // them.
        val selectClauses = queryParts.selectClauses.joinToString(", ") { "${it.columnName} as ${it.alias}" }
        // Empty join, unit or group text only leaves extra spaces, which SQLite ignores.
        var query = "select $calcClause as $valueColumnName, $selectClauses from ${queryParts.fromClause} ${queryParts.joinClause} $unitJoinClause ${queryParts.groupClause}"
        var resultClause: String

        var joinPlotClause = ""
        // Wrapping in a CTE lets the outer select filter on the computed value and on visit and
        // site columns by their aliases.
        if (limitResults) {
            resultClause = "CTE.*"
            if (joinPlots) {
                val plotTableName = databaseInformationProvider.plotTableName
                // The plot row id is added to every result row so each value can be tied to a
                // plot.
                resultClause += ", $plotTableName.${databaseInformationProvider.idFieldName}"
                // join plot table on the dimensions shared with the calculated facts
                val trialId = dataProvider.getTrialId(targetDataset.id)
                    ?: throw IllegalArgumentException("invalid trial")
                // The plot dataset is needed to learn which internal order each dimension has in
                // the plot table.
                val plotDataset = dataProvider.getPlotDatasetForTrial(trialId)
                    ?: throw IllegalArgumentException("invalid plot dataset")
                    // Maps dimension meta id to its column number in the plot dataset.
                    val plotDatasetDimensionOrderByDimensionKey = dataProvider.getDatasetDimensionMetasForDatasetId(plotDataset.id)
                        .associate { it.dimensionMetaId to it.internalOrder }

                val targetDatasetDimensionOrderByDimensionKey = dataProvider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
                    .associate { it.dimensionMetaId to it.internalOrder }
                // Keeps only target dimensions whose column the CTE actually selected; with target
                // dimensions A at 1 and B at 2 and only alias number 1 selected, A alone remains.
                val fromClauseDimensionOrderByDimensionKey = targetDatasetDimensionOrderByDimensionKey.filter { orderKeyItem ->
                    dimensionOrders.contains(orderKeyItem.value)
                }
                // Each shared dimension pairs the plot column with the CTE column; if A is order 3
                // in the plot dataset and 1 in the target, the condition compares the plot column
                // ending in 3 to the CTE column ending in 1.
                val plotToFactJoint = plotDatasetDimensionOrderByDimensionKey.keys.filter { fromClauseDimensionOrderByDimensionKey.keys.contains(it) }
                    .joinToString(" and ") { dimensionKey ->
                        val plotOrder = plotDatasetDimensionOrderByDimensionKey[dimensionKey]
                        val fromOrder = fromClauseDimensionOrderByDimensionKey[dimensionKey]
                        "$plotTableName.${databaseInformationProvider.dimensionFieldsPattern}$plotOrder = CTE.$dimensionColumnsPattern$fromOrder"
                    }
                // With no shared dimension the plot join falls back to trial id and the deleted
                // flag, joining every live plot of the trial.
                val joinPlotToFactJoint = if (plotToFactJoint.isEmpty()) "" else " and $plotToFactJoint"
                // Plots are limited to the trial of the target dataset and to rows not flagged
                // deleted.
                joinPlotClause = "join $plotTableName on $plotTableName.${databaseInformationProvider.trialIdFieldName} = $trialId $joinPlotToFactJoint and not $plotTableName.${databaseInformationProvider.deletedFieldName}"

            }
            // filter by the visit ids from the placeholder provider
            var optionalSelectedVisitIdJoinClause = ""
            // The visit filter is only possible when the CTE selected the visit column; plot-based
            // parts do not select it, so their results are not filtered by visit.
            if (selectAliases.contains(visitIdColumnName)) {
                optionalSelectedVisitIdJoinClause += "CTE.$visitIdColumnName in (${placeholderProvider.visitIdPlaceholder})"
            }
            // filter by the site ids from the placeholder provider
            if (selectAliases.contains("$dimensionColumnsPattern${siteDatasetDimension.internalOrder}")) {
                // The site condition is appended with "and" only when a visit condition already
                // exists, so the text never starts with a stray "and".
                if (optionalSelectedVisitIdJoinClause.isNotEmpty()) {
                    optionalSelectedVisitIdJoinClause += " and "
                }
                optionalSelectedVisitIdJoinClause += "CTE.$dimensionColumnsPattern${siteDatasetDimension.internalOrder} in (${placeholderProvider.siteIdPlaceholder})"
            }
            // The filters follow the not-null condition in the where clause, so the combined text
            // needs a leading "and".
            if (optionalSelectedVisitIdJoinClause.isNotEmpty()) {
                optionalSelectedVisitIdJoinClause = " and $optionalSelectedVisitIdJoinClause"
            }
            // The value column is tested for null in the outer query, so rows whose calculation
            // yields null, such as those with a missing operand value, are dropped.
            query = "with CTE as ($query)" +
                    "select $resultClause from CTE $joinPlotClause where $valueColumnName is not null $optionalSelectedVisitIdJoinClause"

        }
        // For nested calls this bare select is embedded by the caller as a parenthesised subquery.
        return query
    }

    /**
     * Dispatches on the unit operation text; each nesting level prefixes the alias with l or r, so
     * "u" gives "lu" and "ru", and those give "llu", "rlu" and so on, giving every leaf its own
     * join of the unit table. Other operations return empty parts.
     */
    private fun getUnitClause(
        unit: DerivedTraitModel,
        unitName: String,
        addOffset: Boolean
    ): UnitQueryParts {
        return when (unit.operation) {
            DerivedTraitUnitOperations.UNIT.text -> {
                // A single unit must carry its unit name; the non-null assertion throws a
                // NullPointerException when it is missing.
                val constUnit = unit.constUnit!!
                getSingleUnitClause(constUnit, unitName, addOffset)
            }
            DerivedTraitUnitOperations.MULTIPLICATION.text -> {
                // Combined units read exactly the first two children; fewer children throw an
                // index exception.
                val lhs = unit.children[0]
                val rhs = unit.children[1]
                // Offsets are only meaningful for one unit, so both sides are built without them.
                getMultiplicationUnitClause(lhs, "l$unitName", rhs, "r$unitName")
            }
            DerivedTraitUnitOperations.DIVISION.text -> {
                val lhs = unit.children[0]
                val rhs = unit.children[1]
                getDivisionUnitClause(lhs, "l$unitName", rhs, "r$unitName")
            }
            else -> {
                UnitQueryParts("", "", "")
            }
        }
    }


    /**
     * Joins the unit table under its own alias by unit name and reads that row's factor and, if
     * asked, its offset column.
     */
    private fun getSingleUnitClause(
        constUnit: String,
        unitName: String,
        addOffset: Boolean
    ): UnitQueryParts {
        val factorClause = "$unitName.${databaseInformationProvider.unitConversionFactorFieldName}"
        // Only the outermost single unit passes addOffset as true; units inside a product or
        // quotient never add an offset.
        val offsetFieldName = if (addOffset) "$unitName.${databaseInformationProvider.unitConversionOffsetFieldName}" else null
        // quotes in the unit name are escaped for the SQL string literal
        val joinClause =
            "join ${databaseInformationProvider.unitTableName} $unitName on $unitName.${databaseInformationProvider.nameFieldName} = '${constUnit.replace("'", "''")}'"
        // If no unit row matches the name, the inner join yields no rows, so the whole calculation
        // returns nothing.
        return UnitQueryParts(factorClause, offsetFieldName, joinClause)
    }

    /**
     * Combines the factors of two units; with factors 1000 and 60 the combined factor is (1000 *
     * 60) = 60000, so a calculated 120000 becomes 2.
     */
    private fun getMultiplicationUnitClause(
        lhs: DerivedTraitModel,
        lhsName: String,
        rhs: DerivedTraitModel,
        rhsName: String
    ): UnitQueryParts {
        val lhsClause = getUnitClause(lhs, lhsName, false)
        val rhsClause = getUnitClause(rhs, rhsName, false)
        val factorClause = " (${lhsClause.factorClause} * ${rhsClause.factorClause})"
        // Both sides' unit joins are kept, each under its own alias, so the combined factor can
        // refer to both.
        val joinClause = lhsClause.joinClause + " " + rhsClause.joinClause
        return UnitQueryParts(factorClause, null, joinClause)
    }

    private fun getDivisionUnitClause(
        lhs: DerivedTraitModel,
        lhsName: String,
        rhs: DerivedTraitModel,
        rhsName: String
    ): UnitQueryParts {
        val lhsClause = getUnitClause(lhs, lhsName, false)
        val rhsClause = getUnitClause(rhs, rhsName, false)
        // With factors 1000 and 3600 the combined factor is (1000 / 3600), roughly 0.278, so a
        // calculated 278 becomes about 1000.
        val factorClause = " (${lhsClause.factorClause} / ${rhsClause.factorClause})"
        val joinClause = lhsClause.joinClause + " " + rhsClause.joinClause
        return UnitQueryParts(factorClause, null, joinClause)
    }

    /**
     * Builds a binary operation with the lhs operand's subquery as the from table and the rhs
     * subquery joined on the columns both share.
     */
    private fun getArithmeticOperationQuery(
        operation: String,
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): QueryPart {
        // The date check may look up referenced measurements through the provider, and it must run
        // before the operator is checked.
        val isDateOperation = isDateOperation(lhs, rhs, targetDataset, dataProvider)
        // Dates only support subtraction; any other operator on a date operand throws.
        if (isDateOperation && operation != DerivedTraitOperations.SUBTRACTION.text) {
            throw IllegalArgumentException("only subtraction is allowed for date types.")
        }

        // calculations
        val calculationClause = if (isDateOperation) {
            "${castAsDays("lhs.$valueColumnName")} $operation ${castAsDays("rhs.$valueColumnName")}"
        } else {
            "${castAsReal("lhs.$valueColumnName")} $operation ${castAsReal("rhs.$valueColumnName")}"
        }

        // Each operand becomes its own subquery, which may itself be a full nested derived-trait
        // query.
        val lhsTable = getSourceTable(lhs, targetDataset, dataProvider)
        val rhsTable = getSourceTable(rhs, targetDataset, dataProvider)
        // The join condition always contains the join column equality, so it is never empty text.
        val joinClause = "join ($rhsTable) rhs on ${getCommonColumnsJoinClause(lhs, "lhs", rhs, "rhs", targetDataset, dataProvider)}"

        // Dimension columns are read from the source column numbers and aliased to the target
        // dataset's numbers.
        val selectClauses = getSelectClause(lhs, "lhs", rhs, "rhs", targetDataset, dataProvider)


        // No group clause: the operation works row by row on joined pairs.
        return QueryPart(
            "lhs",
            calculationClause,
            selectClauses,
            "($lhsTable) lhs",
            joinClause,
            ""
        )
    }

    /**
     * Date arithmetic applies if either side is the trial reference date or a reference to a
     * measurement of date type.
     */
    private fun isDateOperation(
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): Boolean {
        // The reference date checks come first and need no provider lookup; the reference checks
        // run only when both are false.
        return lhs.isTrialReferenceDateValue() || rhs.isTrialReferenceDateValue()
                || isDateReference(lhs, targetDataset, dataProvider)
                || isDateReference(rhs, targetDataset, dataProvider)
    }

    /**
     * Only value references can point at a date measurement; every other operand reports false.
     */
    private fun isDateReference(
        derivedTrait: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): Boolean {
        if (derivedTrait.isValueReference()) {
            val reference = derivedTrait.observationReference
                ?: throw IllegalArgumentException("observation reference can not be null for var operation")
            val trialId = dataProvider.getTrialId(targetDataset.id)
                ?: throw IllegalArgumentException("trial id should not be null")
            // Missing trial or measurement lookups throw instead of treating the operand as
            // non-date.
            val sourceMeasurement = dataProvider.getBrameTorByCode(reference.brameTorCode, trialId)
                ?: throw IllegalArgumentException("referenced measurement meta not found")
            return sourceMeasurement.isDateType
        }
        return false
    }

    /**
     * Returns each dimension meta of an operand paired with the column number used for its alias.
     * Leaf references use their resolved dataset, plot dimension attributes use the plot dataset,
     * and other leaves give none. For an operation, the dimensions of its first two children are
     * merged; fromChild marks those recursive calls.
     */
    private fun getDatasetDimensionMetasForOperand(
        provider: TrialDataProvider,
        targetDataset: DatasetModel,
        operand: DerivedTraitModel,
        fromChild: Boolean = false
    ): List<Pair<DatasetDimensionMetaModel, Int?>> {
        if (operand.children.isEmpty()) {
            val reference = operand.observationReference
            if (reference != null) {
                val trialId = provider.getTrialId(targetDataset.id)
                    ?: throw IllegalArgumentException("invalid trial id")
                // take the dataset given by code if set, otherwise the dataset of the referenced measurement,
                // or the parent's target dataset when called for a child operand
                val datasetCode = reference.datasetCode
                // Dataset resolution order: the reference's dataset code, then the referenced
                // measurement's dataset for top-level operands, else the parent's target dataset.
                val datasetByCode = (if (datasetCode != null) {
                    provider.getDatasetByCode(datasetCode, trialId)
                } else if (!fromChild) {
                    val brameTor = provider.getBrameTorByCode(reference.brameTorCode, trialId)
                        ?: throw IllegalArgumentException("invalid measurement reference")
                    provider.getDataset(brameTor)
                } else {
                    // we have the parent's targetDataset
                    targetDataset
                }) ?: throw IllegalArgumentException("invalid dataset")

                // Only dimensions present in the resolved dataset are kept, each paired with that
                // dataset's column number.
                return getDatasetDimensionMetasAndAliasForObservationReference(reference, datasetByCode, provider)

            } else if (operand.isPlotDimensionAttribute()) {
                // The plot dataset is looked up by the target dataset's own trialId field rather
                // than through the provider's trial lookup.
                val plotDataset = provider.getPlotDatasetForTrial(targetDataset.trialId)
                    ?: throw IllegalArgumentException("plot dataset should not be null")
                val plotDimensionMetas = provider.getDatasetDimensionMetasForDatasetId(plotDataset.id)
                // Top-level operands keep the plot table's own column numbers.
                if (!fromChild) {
                    // verbatim internalOrders from plot table
                    return plotDimensionMetas.map {
                        Pair(it, it.internalOrder)
                    }
                }
                // Inside a child, only plot dimensions also in the target are kept and renumbered
                // to the target's order; the filter ensures the key exists for the non-null
                // assertion.
                val targetDatasetDimensionMetasOrderByDimensionKey =
                    provider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
                        .associate { it.dimensionMetaId to it.internalOrder }
                // internalOrders are mapped to the new target dataset
                return plotDimensionMetas.filter {
                    targetDatasetDimensionMetasOrderByDimensionKey.keys.contains(it.dimensionMetaId)
                }.map {
                    Pair(it, targetDatasetDimensionMetasOrderByDimensionKey[it.dimensionMetaId]!!)
                }
            }
            // Constants, units and properties without a reference have no dimensions, so they add
            // no dimension join.
            return emptyList()
        }
        // if we have any children, get dimension metas of the children and add missing dimension metas of other child (the second child is optional)
        val firstChildDimensions = getDatasetDimensionMetasForOperand(provider, targetDataset, operand.children.first(), true)
        val secondChildDimensions = if (operand.children.size > 1) {
            getDatasetDimensionMetasForOperand(provider, targetDataset, operand.children[1], true)
        } else {
            emptyList()
        }
        val missingDimensionsFromOtherChild = secondChildDimensions.filter { onlySecondChildDimension ->
            firstChildDimensions.none {
                it.first.dimensionMetaId == onlySecondChildDimension.first.dimensionMetaId
            }
        }

        return firstChildDimensions + missingDimensionsFromOtherChild
    }

    /**
     * Pairs every lhs dimension with each rhs dimension of the same meta id and compares their
     * columns; lhs (A, 2) with rhs (A, 5) gives lhs column ending in 2 = rhs column ending in 5.
     */
    private fun commonDimensionMetaJoinClause(
        provider: TrialDataProvider,
        targetDataset: DatasetModel,
        lhs: DerivedTraitModel,
        lhsName: String,
        rhs: DerivedTraitModel,
        rhsName: String
    ): String {
        val lhsDimensionMetas = getDatasetDimensionMetasForOperand(provider, targetDataset, lhs)
        val rhsDimensionMetas = getDatasetDimensionMetasForOperand(provider, targetDataset, rhs)
        val joinCase = lhsDimensionMetas.flatMap { lhsDimension ->
            rhsDimensionMetas.filter { rhsDimension ->
                lhsDimension.first.dimensionMetaId == rhsDimension.first.dimensionMetaId
            }.map { rhsOrder ->
                Pair(lhsDimension, rhsOrder)
            }
        }
        // No shared dimension returns empty text, which the caller leaves out of the join.
        if (joinCase.isEmpty()) {
            return ""
        }
        return joinCase.joinToString(" and ") {
            "$lhsName.$dimensionColumnsPattern${it.first.second} = $rhsName.$dimensionColumnsPattern${it.second.second}"
        }
    }


    /**
     * Returns a subquery of visit ids for the reference's scheduled visit, or null when the
     * reference names none.
     */
    private fun getVisitsForBrameTorReference(
        provider: TrialDataProvider,
        targetDataset: DatasetModel,
        reference: ObservationReferenceModel,
    ): String? {
        // Null tells the caller to fall back to comparing visit ids between the two sides.
        val visitCode = reference.scheduledVisitCode ?: return null
        val trialId = provider.getTrialId(targetDataset.id)
            ?: throw IllegalArgumentException("Failed requirement.")
        val visit = provider.getScheduledVisitByCode(visitCode, trialId)
            ?: throw IllegalArgumentException("Failed requirement.")
        val visitTableName = databaseInformationProvider.visitTableName
        // The scheduled visit id is written into the query as a literal.
        return "select $visitTableName.${databaseInformationProvider.idFieldName} from $visitTableName where $visitTableName.${databaseInformationProvider.scheduledVisitIdFieldName} = ${visit.id}"
    }

    /**
     * Only value references can restrict visits; any other operand returns null.
     */
    private fun getVisitsList(
        provider: TrialDataProvider,
        targetDataset: DatasetModel,
        operand: DerivedTraitModel
    ): String? {
        if (operand.isValueReference()) {
            val reference = operand.observationReference
                ?: throw IllegalArgumentException("Failed requirement.")
            return getVisitsForBrameTorReference(provider, targetDataset, reference)
        }

        return null
    }


    /**
     * Limits one side's visit column to the given visit subquery.
     */
    private fun getJoinClauseForVisits(
        name: String,
        visits: String
    ): String {
        return "$name.$visitIdColumnName in ($visits)"
    }


    /**
     * Builds the visit part of a join. With no scheduled visit on either side the two visit ids
     * must be equal; otherwise each side with a scheduled visit is limited to its own visits and
     * no equality is added, so rows from different visits can pair.
     */
    private fun getCommonVisitJoinClause(
        provider: TrialDataProvider,
        targetDataset: DatasetModel,
        lhs: DerivedTraitModel,
        lhsName: String,
        rhs: DerivedTraitModel,
        rhsName: String
    ): String {
        // get visit list for observations
        val lhsVisitsList = getVisitsList(provider, targetDataset, lhs)
        val rhsVisitsList = getVisitsList(provider, targetDataset, rhs)
        val lhsIsPlotProperty =
            lhs.isTrialProperty() || lhs.isPlotProperty()
        val rhsIsPlotProperty =
            rhs.isTrialProperty() || rhs.isPlotProperty()
        // no visit joins for trial and plot properties
        return if (!lhsIsPlotProperty && !rhsIsPlotProperty) {
            if (lhsVisitsList == null && rhsVisitsList == null) {
                // This early return gives the same text the if-expression would yield.
                return "$lhsName.$visitIdColumnName = $rhsName.$visitIdColumnName"
            } else if (lhsVisitsList != null && rhsVisitsList != null) {
                getJoinClauseForVisits(lhsName, lhsVisitsList) + " and " + getJoinClauseForVisits(rhsName, rhsVisitsList)
            } else if (lhsVisitsList != null) {
                getJoinClauseForVisits(lhsName, lhsVisitsList)
            } else {
                // The non-null assertion holds, since the earlier branches cover every other
                // combination.
                getJoinClauseForVisits(rhsName, rhsVisitsList!!)
            }
        } else {
            ""
        }


    }


    /**
     * Joins two operand subqueries on the join column, then visits, shared dimensions and the
     * reference dimension, in that order. A constant or unit on either side gets only the join
     * column equality, so its single row joins every row of the other side.
     */
    private fun getCommonColumnsJoinClause(
        lhs: DerivedTraitModel,
        lhsName: String,
        rhs: DerivedTraitModel,
        rhsName: String,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): String {
        val dummyJoinClause = "$lhsName.$dummyColumnName = $rhsName.$dummyColumnName"
        if (lhs.isConstantValue() || rhs.isConstantValue() || lhs.isUnitExpression() || rhs.isUnitExpression()) {
            return dummyJoinClause
        }
        // Both helpers may query the provider and throw for unresolved references.
        val dimensionJoinClause = commonDimensionMetaJoinClause(dataProvider, targetDataset, lhs, lhsName, rhs, rhsName)
        val visitJoinClause = getCommonVisitJoinClause(dataProvider, targetDataset, lhs, lhsName, rhs, rhsName)
        // TODO: check if referenceDimensionIdColumnName is necessary
        val referenceDimension = "$lhsName.$referenceDimensionIdColumnName = $rhsName.$referenceDimensionIdColumnName"
        // The join column comes first, so the joined text is never empty even when every other
        // part is left out.
        val joinClauses = mutableListOf(dummyJoinClause)
        if (visitJoinClause.isNotEmpty()) {
            joinClauses.add(visitJoinClause)
        }
        if (dimensionJoinClause.isNotEmpty()) {
            joinClauses.add(dimensionJoinClause)
        }
        // no reference dimension join for aggregations or trial properties
        if (!lhs.isAggregateOperation() && !rhs.isAggregateOperation() && !lhs.isTrialProperty() && !rhs.isTrialProperty()) {
            joinClauses.add(referenceDimension)
        }
        return joinClauses.joinToString(" and ")
    }

    /**
     * columnName is any SQL expression, including literals such as "1" or a dataset id; alias is
     * the output column name that later steps scan for dimension numbers and the visit column.
     */
    private data class QuerySelectClause(val columnName: String, val alias: String)

    /**
     * Lists the columns of one leaf operand under table alias tableName; operands with children
     * throw. Aliases always use the target dataset's dimension numbers, while the flag picks
     * whether the source column uses the source dataset's number or the target's.
     */
    private fun getSelectClauseForOperand(
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider,
        shouldUseSourceNameForDimension: Boolean,
        operand: DerivedTraitModel,
        tableName: String,
    ): List<QuerySelectClause> {
        if (operand.children.isNotEmpty()) {
            throw IllegalArgumentException("nested items are not allowed")
        }
        if (operand.isConstantValue() || operand.isUnitExpression()) {
            // Constants and units carry no keys, only the join column as a literal 1.
            return listOf(QuerySelectClause("1", dummyColumnName))
        } else if (operand.isTrialProperty()) {
            // trial attribute does not have any dimensions
            return listOf(dummyColumnName, datasetIdColumnName).map {
                QuerySelectClause("$tableName.$it", it)
            }
        } else if (operand.isValueReference()) {
            val observationReference = operand.observationReference
                ?: throw IllegalArgumentException("reference measurement meta should not be null")
            // Dimensions of the referenced measurement's dataset are kept only where the target
            // dataset has them.
            val dimensions = getDatasetDimensionMetasAndAliasForObservationReference(observationReference,
                targetDataset, dataProvider)
            // Key columns come first, then dimensions, then the target dataset id as a literal, so
            // every row reports the target dataset.
            return (listOf(
                dummyColumnName,
                visitIdColumnName,
                factIdColumnName,
                referenceDimensionIdColumnName).map {
                    QuerySelectClause("$tableName.$it", it)
                }) +
                    dimensions.map {
                        // With source order 3, target order 1 and the flag set, the entry reads
                        // the column ending in 3 and aliases it as the one ending in 1; without
                        // the flag both end in 1.
                        QuerySelectClause("$tableName.$dimensionColumnsPattern${
                            if (shouldUseSourceNameForDimension) it.first.internalOrder else it.second
                        }", "$dimensionColumnsPattern${
                            it.second
                        }")
                    } +
                      // the target dataset id is selected as a column
                      listOf(
                          QuerySelectClause(targetDataset.id, datasetIdColumnName)
                      )

        } else if (operand.isPlotProperty()) {
            // Plot properties are keyed by the plot dataset's dimensions, mapped onto the target.
            val trialId = dataProvider.getTrialId(targetDataset.id)
                ?: throw IllegalArgumentException("invalid trial id")
            val plotDataset = dataProvider.getPlotDatasetForTrial(trialId)
                ?: throw IllegalArgumentException("invalid plot dataset")
            val dimensions = getDatasetDimensionMetasAndAliasForPlots(plotDataset, targetDataset, dataProvider)

            // Plot properties select no visit or fact id columns, so no visit join or visit filter
            // applies to them.
            return (listOf(referenceDimensionIdColumnName).map {
                QuerySelectClause("$tableName.$it", it)
            }) + dimensions.map {
                QuerySelectClause("$tableName.$dimensionColumnsPattern${
                    if (shouldUseSourceNameForDimension) it.first.internalOrder else it.second
                }", "$dimensionColumnsPattern${
                    it.second
                }")
            }+ listOf(
                QuerySelectClause(targetDataset.id, datasetIdColumnName),
            QuerySelectClause("1", dummyColumnName)
                )

        } else {
            // Other leaf kinds add no columns.
            return emptyList()
        }
    }

    /**
     * Collects the output columns of one or two operands, with lhs columns first and rhs columns
     * added only under aliases not yet taken.
     */
    private fun getSelectClause(
        lhs: DerivedTraitModel,
        lhsName: String,
        rhs: DerivedTraitModel? = null,
        rhsName: String,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider,
        shouldUseSourceNameForDimension: Boolean = true
    ): List<QuerySelectClause> {
        // columns of lhs, followed by the columns of rhs whose aliases are not already selected by lhs
        val lhsResult = if (lhs.children.isEmpty()) {
            // A leaf reads its columns straight from its own subquery alias.
            getSelectClauseForOperand(targetDataset, dataProvider, shouldUseSourceNameForDimension, lhs, lhsName)
        } else {
            // pass lhs name to handle children of lhs
            val rhsChild = if (lhs.children.size > 1) lhs.children[1] else null
            // An operand with children is one nested subquery under lhsName, already aliased with
            // target numbers, so its children's columns are read from lhsName with the flag off.
            getSelectClause(
                lhs.children.first(),
                lhsName,
                rhsChild,
                lhsName,
                targetDataset,
                dataProvider,
                false
            )
        }
        // Single-operand callers such as the between builder pass null here.
        if (rhs == null) {
            // If only lhs is used, we only want the columns from lhs ( we don't have rhs )
            return lhsResult
        }
        val rhsResult = if (rhs.children.isEmpty()) {
            getSelectClauseForOperand(targetDataset, dataProvider, shouldUseSourceNameForDimension, rhs, rhsName)
        } else {
            val rhsChild = if (rhs.children.size > 1) rhs.children[1] else null
            // Same as for lhs: the nested subquery is addressed by rhsName for both of its
            // children.
            getSelectClause(
                rhs.children.first(),
                rhsName,
                rhsChild,
                rhsName,
                targetDataset,
                dataProvider,
                false
            )
        }
        // Duplicate aliases keep the lhs entry; if both sides select the visit column, only
        // lhs.visit is output.
        val rhsFinal = rhsResult.filter { item -> lhsResult.all { it.alias != item.alias } }
        return lhsResult + rhsFinal
    }


    /**
     * The real cast avoids SQLite integer division, so 7 / 2 gives 3.5 instead of 3.
     */
    private fun castAsReal(originalValue: String): String {
        return "cast($originalValue as real)"
    }

    /**
     * julianDay returns a fractional day number, so subtracting two of them gives the gap in days,
     * e.g. 10.0 for dates ten days apart.
     */
    private fun castAsDays(originalValue: String): String {
        return "julianDay($originalValue)"
    }

    /**
     * format the value as a date (yyyy-mm-dd) with the SQLite strftime function
     */
    private fun formatAsDate(originalValue: String): String {
        return "strftime('%Y-%m-%d', $originalValue)"
    }

    /**
     * Pairs the referenced measurement's dataset dimensions with the given dataset's column
     * numbers; with measurement dimensions A at 1 and B at 2 and target A at 3, the result is just
     * (A, 3).
     */
    private fun getDatasetDimensionMetasAndAliasForObservationReference(
        reference: ObservationReferenceModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): List<Pair<DatasetDimensionMetaModel, Int>> {
        // The trial is resolved from the given dataset, and the measurement is then found by code
        // within that trial.
        val trialId = dataProvider.getTrialId(targetDataset.id)
            ?: throw IllegalArgumentException("invalid trial id")
        val brameTorModel = dataProvider.getBrameTorByCode(reference.brameTorCode, trialId)
            ?: throw IllegalArgumentException("invalid measurement reference")
        // Keyed by dimension meta id; the filter below keeps only these keys, so the later
        // non-null assertion always finds one.
        val keptDimensions = dataProvider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
            .associateBy {
                it.dimensionMetaId
            }
        return dataProvider.getDatasetDimensionMetasForDatasetId(brameTorModel.datasetId).filter {
            keptDimensions.keys.contains(it.dimensionMetaId)
        }.map {
            Pair(it, keptDimensions[it.dimensionMetaId]!!.internalOrder)
        }
    }

    /**
     * Same mapping as for observation references, but starting from the plot dataset's dimensions.
     */
    private fun getDatasetDimensionMetasAndAliasForPlots(
        plotDataset: DatasetModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): List<Pair<DatasetDimensionMetaModel, Int>> {
        val keptDimensions = dataProvider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
            .associateBy {
                it.dimensionMetaId
            }
        return dataProvider.getDatasetDimensionMetasForDatasetId(plotDataset.id).filter {
            keptDimensions.keys.contains(it.dimensionMetaId)
        }.map {
            Pair(it, keptDimensions[it.dimensionMetaId]!!.internalOrder)
        }
    }


    /**
     * Aggregates accept either an observation reference or a plot property; anything else throws.
     */
    private fun getAggregateOperationQuery(
        operation: String,
        operand: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): QueryPart {
        if (operand.observationReference != null) {
            return getObservationReferenceAggregateQuery(operation, operand, targetDataset, dataProvider)
        } else if (operand.isPlotProperty()) {
            return getPlotAttributeAggregateQuery(operation, operand, targetDataset, dataProvider)
        }
        throw IllegalArgumentException("invalid operand!")
    }

    /**
     * Aggregates the reference's values per visit and source dimension columns; with visit and
     * dimensions at 2 and 3 the query groups by lhs.visit and the lhs columns ending in 2 and 3,
     * and aliases them to target numbers.
     */
    private fun getObservationReferenceAggregateQuery(
        operation: String,
        operand: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider,
    ): QueryPart {
        // calculation
        val calculationClause = "$operation(${castAsReal("lhs.$valueColumnName")})"
        // selected columns
        val observationReference = operand.observationReference
            ?: throw IllegalArgumentException("database operation needs observation reference")
        // Dimensions of the measurement missing from the target dataset are neither selected nor
        // grouped, so values across them fall into one group.
        val dimensionMetas = getDatasetDimensionMetasAndAliasForObservationReference(observationReference, targetDataset, dataProvider)
        // select columns
        val selectClauses = (listOf(dummyColumnName, visitIdColumnName, factIdColumnName, referenceDimensionIdColumnName)
            .map { QuerySelectClause("lhs.$it", it) } +
                QuerySelectClause(targetDataset.id, datasetIdColumnName)) +
                dimensionMetas.map {
                    // The source column number is read and the target number is used as the alias.
                    QuerySelectClause("lhs.$dimensionColumnsPattern${it.first.internalOrder}", "$dimensionColumnsPattern${it.second}")
                }
        // The group clause built next uses source column numbers, matching the subquery's own
        // columns.
        val fromTableName = getSourceTable(operand, targetDataset, dataProvider)
        // group clause
        val columnNamesWithAlias = getColumnNamesWithAlias(
            listOf(visitIdColumnName) + dimensionMetas.map { "$dimensionColumnsPattern${it.first.internalOrder}" }
            , "lhs")
        // construct query part
        return QueryPart(
            "lhs",
            calculationClause,
            selectClauses ,
            "($fromTableName) lhs",
            "",
            "group by $columnNamesWithAlias"
        )
    }

    /**
     * Aggregates a plot property over the plot dimensions that the target dataset shares; visits
     * play no part in it.
     */
    private fun getPlotAttributeAggregateQuery(
        operation: String,
        operand: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider,
    ): QueryPart {
        // plot dimension metas
        val trialId = dataProvider.getTrialId(targetDataset.id)
            ?: throw IllegalArgumentException("invalid trial id")
        // The plot dataset supplies both the source rows and the dimension mapping.
        val plotDataset = dataProvider.getPlotDatasetForTrial(trialId)
            ?: throw IllegalArgumentException("invalid plot dataset")
        // calculation
        val calculationClause = "$operation(${castAsReal("lhs.$valueColumnName")})"
        // dimension aliases
        val dimensionMetas = getDatasetDimensionMetasAndAliasForPlots(plotDataset, targetDataset, dataProvider)
        // select columns
        val selectClauses = (listOf(dummyColumnName, referenceDimensionIdColumnName)
            .map { QuerySelectClause("lhs.$it", it) } +
                QuerySelectClause(targetDataset.id, datasetIdColumnName)) +
                dimensionMetas.map {
                    // Plot column numbers are read, and target numbers are used as aliases.
                    QuerySelectClause("lhs.$dimensionColumnsPattern${it.first.internalOrder}", "$dimensionColumnsPattern${it.second}")
                }
        // The plot dataset is passed as the target, so the operand's subquery is resolved against
        // plot data.
        val fromTableName = getSourceTable(operand, plotDataset, dataProvider)
        // Only the shared plot dimensions are grouped, so every value over dimensions outside the
        // target collapses into one row.
        val columnNamesWithAlias = getColumnNamesWithAlias(
            dimensionMetas.map { "$dimensionColumnsPattern${it.first.internalOrder}" }
            , "lhs")
        return QueryPart(
            "lhs",
            calculationClause,
            selectClauses,
            "($fromTableName) lhs",
            "",
            "group by $columnNamesWithAlias"
        )
    }


    /**
     * Takes the lhs value and falls back to rhs where lhs is null; because the join is inner, only
     * row pairs matching the join condition appear.
     */
    private fun getCoalesceOperationQuery(
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): QueryPart {
        val lhsTable = getSourceTable(lhs, targetDataset, dataProvider)
        val rhsTable = getSourceTable(rhs, targetDataset, dataProvider)
        // SQL coalesce returns null only if both values are null, and the outer CTE filter then
        // drops that row.
        val calculationClause = "coalesce(lhs.$valueColumnName, rhs.$valueColumnName)"
        val joinClause = "join ($rhsTable) rhs on ${getCommonColumnsJoinClause(lhs, "lhs", rhs, "rhs", targetDataset, dataProvider)}"
        val selectClauses = getSelectClause(lhs, "lhs", rhs, "rhs", targetDataset, dataProvider)

        return QueryPart(
            "lhs",
            calculationClause,
            selectClauses,
            "($lhsTable) lhs",
                joinClause,
            ""
        )
    }

    /**
     * Yields 1 when the target value lies within the bounds inclusive, else 0; target 5 with
     * bounds 3 and 7 gives 1, target 8 gives 0, and a null in any value also falls to 0.
     */
    private fun getBetweenOperationQuery(
        targetOperation: DerivedTraitModel,
        lhs: DerivedTraitModel,
        rhs: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): QueryPart {
        val calculationClause = "case when ${castAsReal("target.${valueColumnName}")} between" +
                " ${castAsReal("lhs.${valueColumnName}")} and " +
                "${castAsReal("rhs.${valueColumnName}")} then 1 else 0 end"
        val targetTable = getSourceTable(targetOperation, targetDataset, dataProvider)
        val lhsTable = getSourceTable(lhs, targetDataset, dataProvider)
        val rhsTable = getSourceTable(rhs, targetDataset, dataProvider)
        // Both bounds are joined to the target, not to each other, so each bound must share keys
        // with the target.
        val joinClause = "join ($lhsTable) lhs on ${getCommonColumnsJoinClause(targetOperation, "target", lhs, "lhs", targetDataset, dataProvider)} " +
                "join ($rhsTable) rhs on ${getCommonColumnsJoinClause(targetOperation, "target", rhs, "rhs", targetDataset, dataProvider)}"
        // Only the target's columns are output; the bounds serve only as the range.
        val selectClauses = getSelectClause(targetOperation, "target", null, "", targetDataset, dataProvider)
        // construct query part
        return QueryPart(
            "target",
            calculationClause,
            selectClauses,
            "($targetTable) target",
            joinClause,
            ""
        )

    }

    /**
     * Gives the trial's scheduled planting date as a date string from the one trial row whose id
     * matches the target dataset's trial.
     */
    private fun getTrialReferenceDateQuery(
        targetDataset: DatasetModel
    ) : QueryPart {
        // get column names from database information service
        val table = databaseInformationProvider.trialTableName
        val scheduledPlantingDateColumn = databaseInformationProvider.trialScheduledPlantingDateFieldName
        val trialTableIdColumn = databaseInformationProvider.idFieldName
        // create clause parts
        val calculationClause = formatAsDate("$table.$scheduledPlantingDateColumn")
        // The where condition is part of the from text, so this part cannot carry a join or group
        // clause after it.
        val fromClause = "$table where $table.$trialTableIdColumn = ${targetDataset.trialId}"

        // Only the join column and dataset id are selected, so this part joins other operands
        // through the join column alone.
        val selectClauses = listOf(QuerySelectClause("1", dummyColumnName),
            QuerySelectClause(targetDataset.id, databaseInformationProvider.datasetIdFieldName))

        return QueryPart("lhs",
            calculationClause,
            selectClauses,
            fromClause,
            "",
            "")
    }

    /**
     * Reads the plot area column of the trial table with only the join column and dataset id as
     * keys.
     */
    private fun getTrialPlotAreaQuery(
        targetDataset: DatasetModel
    ) : QueryPart {
        // get column names from database information service
        val table = databaseInformationProvider.trialTableName
        val plotAreaColumn = databaseInformationProvider.trialPlotAreaFieldName

        // create clause parts
        val calculationClause = "$table.$plotAreaColumn"
        // The from clause is the bare trial table name with no condition on it.
        val fromClause = table

        val selectClauses = listOf(QuerySelectClause("1", dummyColumnName),
            QuerySelectClause(targetDataset.id, databaseInformationProvider.datasetIdFieldName))

        return QueryPart("lhs",
            calculationClause,
            selectClauses,
            fromClause,
            "",
            "")
    }

    /**
     * Reads plot length per plot row, exposing plot dimensions renumbered to the target dataset
     * plus the join column and reference dimension.
     */
    private fun getTrialPlotLengthQuery(
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ) : QueryPart {
        // get column names from database information service
        val plotTableName = databaseInformationProvider.plotTableName
        val plotLengthColumn = databaseInformationProvider.plotLengthFieldName
        val dimensionFieldPattern = databaseInformationProvider.dimensionFieldsPattern
        // construct query used for getting dataset information
        val trialId = dataProvider.getTrialId(targetDataset.id)
            ?: throw IllegalArgumentException("trial id should not be null")
        val trialPlotDatasetId = dataProvider.getPlotDatasetForTrial(trialId)
            ?: throw java.lang.IllegalArgumentException("plot dataset should not be null")
        val targetDatasetDimensionOrderByDimensionKey =
            dataProvider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
                .associate { it.dimensionMetaId to it.internalOrder }

        val plotDatasetDimensions = dataProvider.getDatasetDimensionMetasForDatasetId(trialPlotDatasetId.id)
        // Builds pairs of (plot column number, target column number) for dimensions both datasets
        // share; plot order 4 with target order 1 gives (4, 1).
        val fromClauseDimensionOrderByDimensionKey = plotDatasetDimensions.filter { orderKeyItem ->
            targetDatasetDimensionOrderByDimensionKey.keys.contains(orderKeyItem.dimensionMetaId)
        }.map {
            Pair(
                it.internalOrder,
                targetDatasetDimensionOrderByDimensionKey[it.dimensionMetaId]!!
            )
        }
        // verbatim dimension order in plot table, changed order in from table in case
        val selectClauses = fromClauseDimensionOrderByDimensionKey.map {
            // Reads the plot column and aliases it with the target number so joins with other
            // operands line up.
            QuerySelectClause("$plotTableName.$dimensionFieldPattern${it.first}", "$dimensionFieldPattern${it.second}")
        }  + QuerySelectClause(targetDataset.id, databaseInformationProvider.datasetIdFieldName) +
                QuerySelectClause("1", dummyColumnName) +
                QuerySelectClause("coalesce($plotTableName.${databaseInformationProvider.referenceDimensionFieldName}, \"\")", referenceDimensionIdColumnName)

        // create clause parts
        val calculationClause = "$plotTableName.$plotLengthColumn"
        // All plot table rows are read; nothing limits them to one trial or dataset.
        val fromClause = plotTableName

        return QueryPart("lhs",
            calculationClause,
            selectClauses,
            fromClause,
            "",
            "")
    }

    /**
     * Reads one attribute of a dimension that the plot dataset uses. The dimension must exist by
     * code and be part of the plot dataset, and the attribute must exist for it, or the call
     * throws. The query starts from the dimension table and joins the plot rows that point at each
     * dimension row.
     */
    private fun getPlotDimensionAttributeQuery(
        dimension: DimensionAttributeReferenceModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ) : QueryPart {
        val dimensionMeta = dataProvider.getDimensionMetas().firstOrNull { it.code == dimension.dimensionCode }
            ?: throw java.lang.IllegalArgumentException("invalid dimension code")
        // get column names from database information service
        val dimensionTableName = databaseInformationProvider.dimensionTableName
        // check if model is valid
        val trialId = dataProvider.getTrialId(targetDataset.id)
            ?: throw IllegalArgumentException("trial id should not be null")
        val trialPlotDatasetId = dataProvider.getPlotDatasetForTrial(trialId)
            ?: throw java.lang.IllegalArgumentException("plot dataset should not be null")
        val plotDimensionMetas = dataProvider.getDatasetDimensionMetasForDatasetId(trialPlotDatasetId.id)
        val plotDimensionMeta = plotDimensionMetas.firstOrNull { it.dimensionMetaId == dimensionMeta.id }
            ?: throw IllegalArgumentException("dimension meta is not part of plot dimensions")
        // attribute meta
        val attributeMeta = dataProvider.getAttributeMeta(plotDimensionMeta.dimensionMetaId, dimension.dimensionAttributeCode)
            ?: throw java.lang.IllegalArgumentException("invalid attribute meta definition")
        // column names for clause parts
        val trialPlotTableName = databaseInformationProvider.plotTableName
        val plotDimensionFieldsPattern = databaseInformationProvider.dimensionFieldsPattern
        val attributePattern = databaseInformationProvider.attributeFieldsPattern
        // The attribute column name is the attribute prefix plus the attribute's internal order
        // number.
        var plotDimensionOrder = plotDimensionMeta.internalOrder
        var attributeOrder = attributeMeta.internalOrder
        var calculationOrAttributeClause = "$attributePattern$attributeOrder"

        // Plot rows are joined where their column for this dimension holds the dimension row id,
        // restricted to the trial's plot dataset.
        var joinClause = ""
        // create clause parts
        // join clause
        joinClause += "join " +
                databaseInformationProvider.plotTableName + " on " +
                trialPlotTableName +
                ".$plotDimensionFieldsPattern$plotDimensionOrder = $dimensionTableName." +
                "${databaseInformationProvider.idFieldName}" +
                " and $trialPlotTableName.${databaseInformationProvider.datasetIdFieldName}" +
                " = ${trialPlotDatasetId.id}"
        // choice attributes are resolved to the name of the selected choice
        if (attributeMeta.isChoiceType) {
            // For choice attributes the stored value is a choice id, so the choice table is joined
            // on it.
            val choiceTable = databaseInformationProvider.attributeChoiceTableName
            val selectedChoiceName = "$choiceTable.${databaseInformationProvider.nameFieldName}"
            joinClause += " join $choiceTable on $choiceTable" +
                    ".${databaseInformationProvider.idFieldName} = " +
                    calculationOrAttributeClause
            // The result becomes the choice's name text in place of its id.
            calculationOrAttributeClause = selectedChoiceName
        }


        val dimensionMetas = dataProvider.getDatasetDimensionMetasForDatasetId(targetDataset.id)
        // Maps dimension meta id to the target dataset's column number for renumbering.
        val targetDatasetDimensionOrderByDimensionKey = dimensionMetas.associate { it.dimensionMetaId to it.internalOrder }

        // verbatim dimension order in plot table, changed order in from table in case
        val selectClauses = plotDimensionMetas.filter {
            targetDatasetDimensionOrderByDimensionKey.keys.contains(it.dimensionMetaId)
        }.map {
            Pair(
                it.internalOrder,
                targetDatasetDimensionOrderByDimensionKey[it.dimensionMetaId]!!
            )
        }.map {
            // Plot column numbers are read and aliased with target numbers, as in the plot length
            // query.
            QuerySelectClause("$trialPlotTableName.$plotDimensionFieldsPattern${it.first}",
                "$plotDimensionFieldsPattern${it.second}")
        } + QuerySelectClause(targetDataset.id, databaseInformationProvider.datasetIdFieldName) +
                QuerySelectClause("1", dummyColumnName) +
                QuerySelectClause("coalesce(${databaseInformationProvider.plotTableName}" +
                        ".${databaseInformationProvider.referenceDimensionFieldName}, \"\")", referenceDimensionIdColumnName)

        // The from clause is the dimension table, with plot rows brought in through the join text.
        return QueryPart("plotDimAttr",
            calculationOrAttributeClause,
            selectClauses,
            dimensionTableName,
            joinClause,
            "")
    }

    /**
     * Prefixes each column with the alias: columns a and b with alias lhs give "lhs.a, lhs.b".
     */
    private fun getColumnNamesWithAlias(columns: List<String>, alias: String): String {
        return columns
            .joinToString(", ") { "$alias.$it" }
    }

    /**
     * Parts are assembled as select calculation and columns, from, joins, unit joins and then
     * group, in that order.
     */
    private data class QueryPart(
        val tableAlias: String,
        val calculationClause: String,
        val selectClauses: List<QuerySelectClause>,
        val fromClause: String,
        val joinClause: String,
        val groupClause: String,
    )
    /**
     * Factor and join text for unit conversion, used to wrap the outer calculation.
     */
    private data class UnitQueryParts(
        val factorClause: String,
        val offsetClause: String?, // null for combined units (multiplication and division), where no offset is applied
        val joinClause: String
    )

    /**
     * A referenced derived measurement becomes its own nested query against its own target
     * dataset; a plain one becomes a filtered select of its observation table.
     */
    private fun getSourceTableForObservationReference(
        derivedTrait: DerivedTraitModel,
        provider: TrialDataProvider,
        targetDataset: DatasetModel
    ): String {
        val reference = derivedTrait.observationReference
            ?: throw IllegalArgumentException("observation reference can not be null for var operation")
        val trialId = provider.getTrialId(targetDataset.id)
            ?: throw IllegalArgumentException("trial id should not be null")
        val sourceMeasurement = provider.getBrameTorByCode(reference.brameTorCode, trialId)
            ?: throw IllegalArgumentException("referenced measurement meta not found")
        /**
         * The nested query takes no unit, CTE or plot join, because it is built with the defaults.
         */
        return if (sourceMeasurement.derived) {
            // a referenced derived trait is calculated by its own query
            val formula = sourceMeasurement.derivedTraitFormula
                ?: throw IllegalArgumentException("formula is null for referenced derived trait")
            // The referenced trait's own target dataset is used, not the caller's.
            val derivedTraitTargetDataset = provider.getDataset(sourceMeasurement)
                ?: throw IllegalArgumentException("invalid target dataset for referenced derived trait")
            "${getDerivedTraitQuery(formula, derivedTraitTargetDataset, provider)}"
        } else {
            // Each plain measurement has its own observation table, named from its id.
            val dataTable = tableInformationProvider.getObservationReferenceTableName(sourceMeasurement.id)

            // A dataset code that resolves wins; a missing code or an unknown one falls back to
            // the measurement's own dataset.
            val datasetId = reference.datasetCode?.let { code ->
                provider.getDatasetByCode(code, trialId)
            }?.id ?: sourceMeasurement.datasetId
            // An unresolved visit code also yields null here, so the query then falls back to
            // every scheduled visit of the measurement.
            val visitId = reference.scheduledVisitCode?.let { code ->
                provider.getScheduledVisitByCode(code, trialId)
            }
            // An empty list gives an empty in-list, which SQLite accepts and which matches no
            // rows.
            val visitIds = if (visitId != null) {
                listOf(visitId.id)
            } else {
                provider.getScheduledVisitIdsForBrameTor(sourceMeasurement)
            }
            "select * from $dataTable where $datasetIdColumnName = ${datasetId} and " +
                    "$visitIdColumnName in " +
                    "(select ${databaseInformationProvider.idFieldName} from ${databaseInformationProvider.visitTableName} " +
                    "where ${databaseInformationProvider.scheduledVisitIdFieldName} in (${visitIds.joinToString(", ")}))"
        }
    }

    /**
     * returns a select query for the operand: the observation table for an observation reference,
     * a constant value, a unit conversion factor or the query of a derived trait
     */
    private fun getSourceTable(
        derivedTrait: DerivedTraitModel,
        targetDataset: DatasetModel,
        dataProvider: TrialDataProvider
    ): String {
        // observation reference
        return if (derivedTrait.isValueReference()) {
            getSourceTableForObservationReference(derivedTrait, dataProvider, targetDataset)
        } else if (derivedTrait.isConstantValue()) {
            // A null constant throws; otherwise its trimmed text must parse as a double before it
            // is written into the query.
            val constValue = derivedTrait.constValue
                ?: throw IllegalArgumentException("const value should not be null")
            // the constant is written into the query as a numeric literal
            constValue.toString().trim().toDoubleOrNull()
                ?: throw IllegalArgumentException("const value should be numeric")
            "select $constValue as $valueColumnName, 1 as $dummyColumnName"
        } else if (derivedTrait.isUnitExpression()) {
            // A unit expression reads the unit name of its first child; no children throws from
            // first().
            val constUnit = derivedTrait.children.first().constUnit
                ?: throw IllegalArgumentException("unit expression requires a const unit value")
            // The value is the reciprocal of the unit factor, so factor 1000 gives 0.001, and only
            // the unit row with that name is read.
            val unitTable = databaseInformationProvider.unitTableName
            val unitFactorColumn = databaseInformationProvider.unitConversionFactorFieldName
            val unitNameColumn = databaseInformationProvider.nameFieldName
            // quotes in the unit name are escaped for the SQL string literal
            "select (1 / ${castAsReal("$unitTable.$unitFactorColumn")}) as $valueColumnName, 1 as $dummyColumnName from $unitTable where $unitTable.$unitNameColumn = '${constUnit.replace("'", "''")}' "
        } else {
            // derived trait
            getDerivedTraitQuery(derivedTrait, targetDataset, dataProvider)
        }
    }
}
