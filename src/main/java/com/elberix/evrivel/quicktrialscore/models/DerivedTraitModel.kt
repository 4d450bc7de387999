/*
 * Represents a derived-trait formula as a tree of nodes. Each node names its operation as text and
 * may carry a constant with unit, a plot dimension attribute reference, an observation reference
 * and child nodes. The extension functions walk the tree depth-first to list its nodes and collect
 * distinct observation references. They classify a node by exact string comparison with the text
 * of DerivedTraitOperations entries, so an operation differing in case matches no predicate.
 */
package com.elberix.evrivel.quicktrialscore.models

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitOperations

data class DerivedTraitModel(
    val operation: String,
    val constValue: String?,
    val constUnit: String?,
    val plotDimensionAttribute: DimensionAttributeReferenceModel?,
    val observationReference: ObservationReferenceModel?,
    val children: List<DerivedTraitModel>
)

/**
 * Builds a pre-order list with the node first, then each child's subtree in order. For example, a
 * root with children A (holding A1) and B gives [root, A, A1, B].
 */
fun DerivedTraitModel.getFlattenedEntries(): Collection<DerivedTraitModel> {
    val entries = mutableListOf<DerivedTraitModel>()
    entries.add(this)

    children.forEach {
        entries.addAll(it.getFlattenedEntries())
    }

    return entries
}

/**
 * Skips nodes without a reference, and toSet merges equal data-class references, so two nodes
 * citing the same observation yield one entry.
 */
fun DerivedTraitModel.getAllObservationReferences(): Collection<ObservationReferenceModel> {
    return getFlattenedEntries()
        .mapNotNull {
            it.observationReference
        }
        .toSet()
}

fun DerivedTraitModel.isPlotDimensionAttribute(): Boolean {
    return operation == DerivedTraitOperations.PLOT_DIMENSION_ATTRIBUTE.text
}

fun DerivedTraitModel.isAggregateOperation(): Boolean {
    return operation == DerivedTraitOperations.AVERAGE.text
            || operation == DerivedTraitOperations.SUMMATION.text
            || operation == DerivedTraitOperations.MINIMUM.text
            || operation == DerivedTraitOperations.MAXIMUM.text
}

fun DerivedTraitModel.isCoalesceOperation(): Boolean {
    return operation == DerivedTraitOperations.COALESCE.text
}

fun DerivedTraitModel.isBetweenOperation(): Boolean {
    return operation == DerivedTraitOperations.BETWEEN.text
}

fun DerivedTraitModel.isValueReference(): Boolean {
    return operation == DerivedTraitOperations.VAR.text
}

fun DerivedTraitModel.isConstantValue(): Boolean {
    return operation == DerivedTraitOperations.CONST.text
}

fun DerivedTraitModel.isUnitExpression(): Boolean {
    return operation == DerivedTraitOperations.UNIT_EXPRESSION.text
}

fun DerivedTraitModel.isArithmeticOperation(): Boolean {
    return operation == DerivedTraitOperations.ADDITION.text
            || operation == DerivedTraitOperations.SUBTRACTION.text
            || operation == DerivedTraitOperations.MULTIPLICATION.text
            || operation == DerivedTraitOperations.DIVISION.text
}

fun DerivedTraitModel.isTrialReferenceDateValue(): Boolean {
    return operation == DerivedTraitOperations.TRIAL_REFERENCE_DATE.text
}

fun DerivedTraitModel.isPlotLengthValue(): Boolean {
    return operation == DerivedTraitOperations.PLOT_LENGTH.text
}

fun DerivedTraitModel.isPlotAreaValue(): Boolean {
    return operation == DerivedTraitOperations.PLOT_AREA.text
}

/**
 * Plot length counts as a plot property, not a trial property.
 */
fun DerivedTraitModel.isTrialProperty(): Boolean {
    return isTrialReferenceDateValue() || isPlotAreaValue()
}

fun DerivedTraitModel.isPlotProperty(): Boolean {
    return isPlotDimensionAttribute() || isPlotLengthValue()
}
