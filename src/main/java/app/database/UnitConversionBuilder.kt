/*
 * Builds SQL fragments that convert a derived trait's unit: a factor expression, an optional
 * offset column and joins against the unit table. createObservation walks a unit tree recursively.
 * Constant units and units found by title become one join, while multiplication and division
 * combine both children's parts. getTitle gives the text title used here for lookup and by the
 * repository for stored titles.
 */
package app.database

import app.core.Defaults
import app.data2.StudyLookup
import app.models.DerivedTraitModel
import app.models.isConstUnit
import app.models.isUnitExpression

class UnitConversionBuilder(private val databaseInformationProvider: Defaults) : UnitParser {
    override fun createObservation(
        trialDataProvider: StudyLookup,
        unit: DerivedTraitModel,
        unitAlias: String,
        withOffset: Boolean
    ): UnitQueryParts? {
        // The title is looked up as a named unit before the tree is broken down.
        val title = getTitle(unit)

        val unitData = title?.let {
            trialDataProvider.findUnit(it)
        }

        // Branch order matters: an explicit UNIT node wins, then a unit found by title, so a
        // product whose title matches a stored unit joins it directly instead of combining its
        // children.
        return when {
            unit.operation == ArithmeticOperator.UNIT.value ->
                unit.constUnit?.let { buildConversionJoin(it, unitAlias, withOffset) }

            unitData != null ->
                buildConversionJoin(unitData.name, unitAlias, withOffset)

            unit.operation == ArithmeticOperator.MULTIPLICATION.value -> {
                // Children get l/r-prefixed aliases, so joins stay distinct: alias "u" gives "lu"
                // and "ru", and its left child's left "llu". Children never take offsets.
                val left = createObservation(trialDataProvider, unit.children[0], "l$unitAlias", false)
                // The right side is built only if the left succeeded, and either failing makes the
                // whole result null.
                val right = if (left != null) {
                    createObservation(trialDataProvider, unit.children[1], "r$unitAlias", false)
                } else {
                    null
                }

                if (left != null && right != null) {
                    buildMultiplicationUnit(left, right)
                } else {
                    null
                }
            }

            unit.operation == ArithmeticOperator.DIVISION.value -> {
                val left = createObservation(trialDataProvider, unit.children[0], "l$unitAlias", false)
                val right = if (left != null) {
                    createObservation(trialDataProvider, unit.children[1], "r$unitAlias", false)
                } else {
                    null
                }

                if (left != null && right != null) {
                    buildDivisionUnit(left, right)
                } else {
                    null
                }
            }

            else -> null
        }
    }


    override fun getTitle(unit: DerivedTraitModel): String? {
        return when {
            // A unit expression wrapping one child takes that child's title.
            unit.isUnitExpression && unit.children.size == 1 ->
                getTitle(unit.children.first())

            unit.isConstUnit && unit.constUnit != null ->
                unit.constUnit

            // Only when both children are constant units, e.g. "m" and "s" are joined around the
            // operation's value. Deeper trees give null.
            unit.operation == ArithmeticOperator.MULTIPLICATION.value ||
                    unit.operation == ArithmeticOperator.DIVISION.value -> {
                val left = unit.children.getOrNull(0)?.constUnit
                val right = unit.children.getOrNull(1)?.constUnit
                if (left != null && right != null) {
                    "$left${unit.operation}$right"
                } else {
                    null
                }
            }

            else -> null
        }
    }

    private fun buildConversionJoin(
        unitName: String,
        alias: String,
        withOffset: Boolean
    ): UnitQueryParts {
        val factorColumn = "$alias.conversionFactor"
        // Only the top-level call can ask for an offset, because nested calls pass false.
        val offsetColumn = if (withOffset) "$alias.conversionOffset" else null
        // quotes are doubled so the name stays a single SQL string literal
        val escapedName = unitName.replace("'", "''")

        // For alias "u" and name "kg" this gives factor "u.conversionFactor" and join "join unit u
        // on u.name = 'kg'".
        return UnitQueryParts(
            factorClause = factorColumn,
            offsetClause = offsetColumn,
            joinClause = "join unit $alias on $alias.name = '$escapedName'",
        )
    }

    private fun buildMultiplicationUnit(
        left: UnitQueryParts,
        right: UnitQueryParts
    ): UnitQueryParts {
        // The factors are parenthesized so nested products keep their precedence. The offset is
        // dropped, and the joins are chained with a space.
        return UnitQueryParts(
            factorClause = " (${left.factorClause} * ${right.factorClause})",
            offsetClause = null,
            joinClause = "${left.joinClause} ${right.joinClause}"
        )
    }

    private fun buildDivisionUnit(
        left: UnitQueryParts,
        right: UnitQueryParts
    ): UnitQueryParts {
        // Same shape as multiplication with "/", so "(lu.conversionFactor / ru.conversionFactor)"
        // divides the left factor by the right.
        return UnitQueryParts(
            factorClause = " (${left.factorClause} / ${right.factorClause})",
            offsetClause = null,
            joinClause = "${left.joinClause} ${right.joinClause}"
        )
    }



}
