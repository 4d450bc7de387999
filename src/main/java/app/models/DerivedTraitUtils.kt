/*
 * Classifies derived trait nodes by comparing their operation string with ExpressionType values,
 * and walks a node's subtree. The walk lists a node before its descendants in depth-first order,
 * and the reference collection builds on it to gather every observation reference in the tree.
 */
package app.models

import app.database.ExpressionType

/**
 * Nodes without an observation reference are dropped, and the set removes duplicate references
 * found in different branches.
 */
fun DerivedTraitModel.collectObservationReferences(): Collection<ObservationReferenceModel> =
    collectDescendants().mapNotNull { it.observationReference }.toSet()

/**
 * Recurses into each child, so a tree with root R, child A and grandchild B yields R, A, B, using
 * one stack frame per level.
 */
fun DerivedTraitModel.collectDescendants(): Collection<DerivedTraitModel> {
  val results = mutableListOf<DerivedTraitModel>()
  results.add(this)
  children.forEach {
    results.addAll(it.collectDescendants())
  }
  return results
}

/**
 * Matching uses exact, case-sensitive string equality, so an operation string with different
 * casing is not an aggregation.
 */
fun DerivedTraitModel.isAggregation(): Boolean =
    this.operation == ExpressionType.AVERAGE.value ||
        this.operation == ExpressionType.SUMMATION.value ||
        this.operation == ExpressionType.MINIMUM.value ||
        this.operation == ExpressionType.MAXIMUM.value


fun DerivedTraitModel.isArithmetic(): Boolean =
    this.operation == ExpressionType.ADDITION.value ||
        this.operation == ExpressionType.SUBTRACTION.value ||
        this.operation == ExpressionType.MULTIPLICATION.value ||
        this.operation == ExpressionType.DIVISION.value

fun DerivedTraitModel.isBetween(): Boolean = this.operation == ExpressionType.BETWEEN.value

fun DerivedTraitModel.isCoalesce(): Boolean = this.operation == ExpressionType.COALESCE.value

fun DerivedTraitModel.isConstUnit(): Boolean = this.operation == ExpressionType.CONST_UNIT.value

fun DerivedTraitModel.isConst(): Boolean = this.operation == ExpressionType.CONST.value

fun DerivedTraitModel.isPlotArea(): Boolean = this.operation == ExpressionType.PLOT_AREA.value

fun DerivedTraitModel.isPlotDimensionAttribute(): Boolean = this.operation == ExpressionType.PLOT_DIMENSION_ATTRIBUTE.value

fun DerivedTraitModel.isPlotLength(): Boolean = this.operation == ExpressionType.PLOT_LENGTH.value

fun DerivedTraitModel.isPlotAttribute(): Boolean = this.isPlotDimensionAttribute() || this.isPlotLength()

fun DerivedTraitModel.isReferenceDateOrArea(): Boolean =
    this.isTrialReferenceDate() || this.isPlotArea()

fun DerivedTraitModel.isTrialReferenceDate(): Boolean =
    this.operation == ExpressionType.TRIAL_REFERENCE_DATE.value

fun DerivedTraitModel.isUnitExpression(): Boolean =
    this.operation == ExpressionType.UNIT_EXPRESSION.value

fun DerivedTraitModel.isVar(): Boolean = this.operation == ExpressionType.VAR.value
